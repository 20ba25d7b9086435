/*
 * Integer box edges starting at zero; used by THFI_FacePos.rcFace and HZ_CheckFaceDraw.
 */
package com.velvilix.checkface.faceCheck;

public class RECT {
    public int left = 0;
    public int top = 0;
    public int right = 0;
    public int bottom = 0;
}
