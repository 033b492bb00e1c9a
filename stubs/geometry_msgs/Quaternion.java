/* Stand-in for the ROS message geometry_msgs/Quaternion: written for this project. */

package geometry_msgs;

public interface Quaternion extends org.ros.internal.message.Message {
    String _TYPE = "geometry_msgs/Quaternion";

    double getX();

    void setX(double value);

    double getY();

    void setY(double value);

    double getZ();

    void setZ(double value);

    double getW();

    void setW(double value);
}
