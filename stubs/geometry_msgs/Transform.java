/* Stand-in for the ROS message geometry_msgs/Transform: written for this project. */

package geometry_msgs;

public interface Transform extends org.ros.internal.message.Message {
    String _TYPE = "geometry_msgs/Transform";

    Vector3 getTranslation();

    Quaternion getRotation();

    void setRotation(Quaternion value);
}
