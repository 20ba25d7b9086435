/*
 * Per-face record that FaceCheck's native calls take; its nested objects and 512-byte array are
 * allocated at construction, so none start null.
 */
package com.velvilix.checkface.faceCheck;

public class THFI_FacePos {
    public RECT    rcFace = new RECT();
    public POINT   ptLeftEye = new POINT();
    public POINT   ptRightEye = new POINT();
    public POINT   ptMouth = new POINT();
    public POINT   ptNose = new POINT();
    public FaceAngle  fAngle = new FaceAngle();
    public int		nQuality;
    public byte[] pFacialData = new byte[512];
}
