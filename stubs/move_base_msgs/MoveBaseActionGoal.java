/* Stand-in for the ROS message move_base_msgs/MoveBaseActionGoal: written for this project. */

package move_base_msgs;

public interface MoveBaseActionGoal extends org.ros.internal.message.Message {
    String _TYPE = "move_base_msgs/MoveBaseActionGoal";

    std_msgs.Header getHeader();

    void setHeader(std_msgs.Header value);

    actionlib_msgs.GoalID getGoalId();

    MoveBaseGoal getGoal();
}
