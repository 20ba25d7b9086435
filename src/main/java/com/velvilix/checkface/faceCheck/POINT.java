/*
 * Integer x,y pair that THFI_FacePos uses for eye, mouth and nose positions.
 */
package com.velvilix.checkface.faceCheck;

public class POINT {
    public int x;
    public int y;
}
