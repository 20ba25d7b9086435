/*
 * Plain holder of integer settings; each new instance starts with the defaults below.
 */
package com.velvilix.checkface.faceCheck;

public class THFI_Param {
    public int     nMinFaceSize    = 50;
    public int     nRollAngle      = 30;
    public int     bOnlyDetect     = -1;
    public int     dwReserved      = 0;
}
