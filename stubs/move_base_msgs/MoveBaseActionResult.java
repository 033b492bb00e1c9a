/* Stand-in for the ROS message move_base_msgs/MoveBaseActionResult: written for this project. */

package move_base_msgs;

public interface MoveBaseActionResult extends org.ros.internal.message.Message {
    String _TYPE = "move_base_msgs/MoveBaseActionResult";

    std_msgs.Header getHeader();

    actionlib_msgs.GoalStatus getStatus();
}
