package com.ixtator.bean;

/**
 * A 2-D robot pose: x and y in meters and the yaw in degrees.
 */
public class SimpleRobotPose {
    private double x;
    private double y;
    private double yawAngle;

    public SimpleRobotPose(double x, double y, double yawAngle) {
        this.x = x;
        this.y = y;
        this.yawAngle = yawAngle;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getYawAngle() {
        return yawAngle;
    }
}
