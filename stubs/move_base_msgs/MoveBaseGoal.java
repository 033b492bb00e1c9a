/* Stand-in for the ROS message move_base_msgs/MoveBaseGoal: written for this project. */

package move_base_msgs;

public interface MoveBaseGoal extends org.ros.internal.message.Message {
    String _TYPE = "move_base_msgs/MoveBaseGoal";

    geometry_msgs.PoseStamped getTargetPose();

    void setTargetPose(geometry_msgs.PoseStamped value);
}
