/* Stand-in for the ROS message std_msgs/Header: written for this project. */

package std_msgs;

public interface Header extends org.ros.internal.message.Message {
    String _TYPE = "std_msgs/Header";

    org.ros.message.Time getStamp();

    void setStamp(org.ros.message.Time value);

    String getFrameId();

    void setFrameId(String value);
}
