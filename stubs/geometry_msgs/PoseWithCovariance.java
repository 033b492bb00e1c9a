/* Stand-in for the ROS message geometry_msgs/PoseWithCovariance: written for this project. */

package geometry_msgs;

public interface PoseWithCovariance extends org.ros.internal.message.Message {
    String _TYPE = "geometry_msgs/PoseWithCovariance";

    Pose getPose();

    void setPose(Pose value);

    double[] getCovariance();

    void setCovariance(double[] value);
}
