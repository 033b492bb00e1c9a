package com.ixtator.bean;

import geometry_msgs.PoseStamped;

import java.util.Objects;

/**
 * A goal ready to send: its label, the PoseStamped message and a description. Two goals are equal
 * when label, description and pose are equal.
 */
public class GoalPoseStamped {
    private String label;
    private PoseStamped poseStamped;
    private String desc;

    public GoalPoseStamped(String label, PoseStamped poseStamped, String desc) {
        this.label = label;
        this.poseStamped = poseStamped;
        this.desc = desc;
    }

    public String getLabel() {
        return label;
    }

    public PoseStamped getPoseStamped() {
        return poseStamped;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GoalPoseStamped that = (GoalPoseStamped) o;
        return Objects.equals(label, that.label)
                && Objects.equals(desc, that.desc)
                && Objects.equals(poseStamped, that.poseStamped);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, poseStamped, desc);
    }
}
