package com.ixtator.utils;

import com.ixtator.bean.RobotPose;

import geometry_msgs.PoseStamped;

/**
 * Converts between RobotPose beans and PoseStamped messages.
 */
public final class RobotPoseUtil {

    private static final String MAP_FRAME = "map";

    private RobotPoseUtil() {
    }

    /**
     * Copies position and orientation of the message into a new RobotPose; null gives null.
     */
    public static RobotPose getRobotPose(PoseStamped poseStamped) {
        if (poseStamped == null) {
            return null;
        }
        geometry_msgs.Point position = poseStamped.getPose().getPosition();
        geometry_msgs.Quaternion orientation = poseStamped.getPose().getOrientation();
        return new RobotPose(position.getX(), position.getY(), position.getZ(),
                orientation.getX(), orientation.getY(), orientation.getZ(), orientation.getW());
    }

    /**
     * Writes the pose into msg, in the map frame, and returns that same msg.
     */
    public static PoseStamped getPoseStamped(PoseStamped msg, RobotPose robotPose) {
        msg.getHeader().setFrameId(MAP_FRAME);
        msg.getPose().getPosition().setX(robotPose.getPointX());
        msg.getPose().getPosition().setY(robotPose.getPointY());
        msg.getPose().getPosition().setZ(robotPose.getPointZ());
        msg.getPose().getOrientation().setX(robotPose.getQuaternionX());
        msg.getPose().getOrientation().setY(robotPose.getQuaternionY());
        msg.getPose().getOrientation().setZ(robotPose.getQuaternionZ());
        msg.getPose().getOrientation().setW(robotPose.getQuaternionW());
        return msg;
    }
}
