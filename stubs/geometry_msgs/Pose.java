/* Stand-in for the ROS message geometry_msgs/Pose: written for this project. */

package geometry_msgs;

public interface Pose extends org.ros.internal.message.Message {
    String _TYPE = "geometry_msgs/Pose";

    Point getPosition();

    void setPosition(Point value);

    Quaternion getOrientation();

    void setOrientation(Quaternion value);
}
