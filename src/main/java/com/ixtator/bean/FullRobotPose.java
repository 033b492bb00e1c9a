package com.ixtator.bean;

/**
 * A RobotPose together with its yaw around z, in degrees from -180 to 180.
 */
public class FullRobotPose extends RobotPose {
    private double yawAngle;

    public FullRobotPose() {
    }

    public FullRobotPose(double pointX, double pointY, double pointZ, double quaternionX, double quaternionY,
                         double quaternionZ, double quaternionW, double yawAngle) {
        super(pointX, pointY, pointZ, quaternionX, quaternionY, quaternionZ, quaternionW);
        this.yawAngle = yawAngle;
    }

    public double getYawAngle() {
        return yawAngle;
    }
}
