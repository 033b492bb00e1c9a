/* Stand-in for the ROS message geometry_msgs/TransformStamped: written for this project. */

package geometry_msgs;

public interface TransformStamped extends org.ros.internal.message.Message {
    String _TYPE = "geometry_msgs/TransformStamped";

    std_msgs.Header getHeader();

    String getChildFrameId();

    void setChildFrameId(String value);

    Transform getTransform();
}
