/*
 * Plain mutable bean that holds a position and an orientation quaternion, converted to and from
 * PoseStamped by RobotPoseUtil. Equality and hashing use all seven doubles and the exact class, so
 * poses work as hash-collection keys as long as they are not changed while stored.
 */
package com.ixtator.bean;

import java.util.Objects;

/**
 * A robot pose as a position and an orientation quaternion. Two poses are equal when all seven
 * values are equal.
 */
public class RobotPose {
    private double pointX;
    private double pointY;
    private double pointZ;
    private double quaternionX;
    private double quaternionY;
    private double quaternionZ;
    private double quaternionW;

    /**
     * Leaves all seven values at 0; the quaternion (0, 0, 0, 0) is not a rotation, so quaternionW
     * is usually set, for example to 1 for no turn.
     */
    public RobotPose() {
    }

    public RobotPose(double pointX, double pointY, double pointZ, double quaternionX, double quaternionY,
                     double quaternionZ, double quaternionW) {
        this.pointX = pointX;
        this.pointY = pointY;
        this.pointZ = pointZ;
        this.quaternionX = quaternionX;
        this.quaternionY = quaternionY;
        this.quaternionZ = quaternionZ;
        this.quaternionW = quaternionW;
    }

    public double getPointX() {
        return pointX;
    }

    public void setPointX(double pointX) {
        this.pointX = pointX;
    }

    public double getPointY() {
        return pointY;
    }

    public void setPointY(double pointY) {
        this.pointY = pointY;
    }

    public double getPointZ() {
        return pointZ;
    }

    public void setPointZ(double pointZ) {
        this.pointZ = pointZ;
    }

    public double getQuaternionX() {
        return quaternionX;
    }

    public void setQuaternionX(double quaternionX) {
        this.quaternionX = quaternionX;
    }

    public double getQuaternionY() {
        return quaternionY;
    }

    public void setQuaternionY(double quaternionY) {
        this.quaternionY = quaternionY;
    }

    public double getQuaternionZ() {
        return quaternionZ;
    }

    public void setQuaternionZ(double quaternionZ) {
        this.quaternionZ = quaternionZ;
    }

    public double getQuaternionW() {
        return quaternionW;
    }

    public void setQuaternionW(double quaternionW) {
        this.quaternionW = quaternionW;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a FullRobotPose never equals a plain RobotPose,
        // even when the seven values match.
        if (o == null || getClass() != o.getClass()) return false;
        RobotPose that = (RobotPose) o;
        // Unlike ==, Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which
        // matches how Double.hashCode treats these values.
        return Double.compare(that.pointX, pointX) == 0
                && Double.compare(that.pointY, pointY) == 0
                && Double.compare(that.pointZ, pointZ) == 0
                && Double.compare(that.quaternionX, quaternionX) == 0
                && Double.compare(that.quaternionY, quaternionY) == 0
                && Double.compare(that.quaternionZ, quaternionZ) == 0
                && Double.compare(that.quaternionW, quaternionW) == 0;
    }

    @Override
    public int hashCode() {
        // Boxes the doubles, whose hashCode follows the same bit-level equality as Double.compare,
        // so equal poses give equal hashes.
        return Objects.hash(pointX, pointY, pointZ, quaternionX, quaternionY, quaternionZ, quaternionW);
    }
}
