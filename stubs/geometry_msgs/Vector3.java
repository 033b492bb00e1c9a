/* Stand-in for the ROS message geometry_msgs/Vector3: written for this project. */

package geometry_msgs;

public interface Vector3 extends org.ros.internal.message.Message {
    String _TYPE = "geometry_msgs/Vector3";

    double getX();

    void setX(double value);

    double getY();

    void setY(double value);

    double getZ();

    void setZ(double value);
}
