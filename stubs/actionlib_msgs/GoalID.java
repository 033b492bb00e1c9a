/* Stand-in for the ROS message actionlib_msgs/GoalID: written for this project. */

package actionlib_msgs;

public interface GoalID extends org.ros.internal.message.Message {
    String _TYPE = "actionlib_msgs/GoalID";

    org.ros.message.Time getStamp();

    void setStamp(org.ros.message.Time value);

    String getId();

    void setId(String value);
}
