package com.ixtator.bean;

/**
 * A set-up goal as PathgoSaver stores it: a label, the pose and a description.
 */
public class GoalRobotPose {
    private String label;
    private RobotPose robotPose;
    private String desc;

    public GoalRobotPose() {
    }

    public GoalRobotPose(String label, RobotPose robotPose, String desc) {
        this.label = label;
        this.robotPose = robotPose;
        this.desc = desc;
    }

    public String getLabel() {
        return label;
    }

    public RobotPose getRobotPose() {
        return robotPose;
    }

    public String getDesc() {
        return desc;
    }
}
