/* Stand-in for the ROS message geometry_msgs/PoseStamped: written for this project. */

package geometry_msgs;

public interface PoseStamped extends org.ros.internal.message.Message {
    String _TYPE = "geometry_msgs/PoseStamped";

    std_msgs.Header getHeader();

    Pose getPose();

    void setPose(Pose value);
}
