/*
 * Integer head orientation angles plus a float confidence, embedded in THFI_FacePos.
 */
package com.velvilix.checkface.faceCheck;

public class FaceAngle {
    public int	yaw;		///< 偏航角
    public int	pitch;		///< 俯仰角
    public int	roll;	// 翻滚角
    public float	confidence;
}
