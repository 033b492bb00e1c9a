/* Stand-in for the ROS message geometry_msgs/Point: written for this project. */

package geometry_msgs;

public interface Point extends org.ros.internal.message.Message {
    String _TYPE = "geometry_msgs/Point";

    double getX();

    void setX(double value);

    double getY();

    void setY(double value);

    double getZ();

    void setZ(double value);
}
