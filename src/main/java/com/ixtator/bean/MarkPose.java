/*
 * Mutable pair of a name and a RobotPose; both are null until the setters run, and the setters
 * keep the references they are given.
 */
package com.ixtator.bean;

/**
 * A named pose that MarkGoalSaver stores.
 */
public class MarkPose {
    private String name;
    private RobotPose robotPose;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RobotPose getRobotPose() {
        return robotPose;
    }

    public void setRobotPose(RobotPose robotPose) {
        this.robotPose = robotPose;
    }
}
