/* Stand-in for the ROS message geometry_msgs/Transform: written for this project. */

package geometry_msgs;

public interface Transform extends org.ros.internal.message.Message {
    String _TYPE = "geometry_msgs/Transform";

    Vector3 getTranslation();

    void setTranslation(Vector3 value);

    Quaternion getRotation();

    void setRotation(Quaternion value);
}
