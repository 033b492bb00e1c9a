/* Stand-in for the ROS message geometry_msgs/Twist: written for this project. */

package geometry_msgs;

public interface Twist extends org.ros.internal.message.Message {
    String _TYPE = "geometry_msgs/Twist";

    Vector3 getLinear();

    Vector3 getAngular();
}
