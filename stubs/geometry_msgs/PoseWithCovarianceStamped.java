/* Stand-in for the ROS message geometry_msgs/PoseWithCovarianceStamped: written for this project. */

package geometry_msgs;

public interface PoseWithCovarianceStamped extends org.ros.internal.message.Message {
    String _TYPE = "geometry_msgs/PoseWithCovarianceStamped";

    std_msgs.Header getHeader();

    PoseWithCovariance getPose();
}
