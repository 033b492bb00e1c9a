/* Stand-in for the ROS message visualization_msgs/Marker: written for this project. */

package visualization_msgs;

/**
 * Mirrors only part of the ROS Marker message, which also has ns, lifetime and points fields.
 */
public interface Marker extends org.ros.internal.message.Message {
    String _TYPE = "visualization_msgs/Marker";
    int TEXT_VIEW_FACING = 9;
    int ADD = 0;

    std_msgs.Header getHeader();

    int getId();

    void setId(int value);

    int getType();

    void setType(int value);

    int getAction();

    void setAction(int value);

    geometry_msgs.Pose getPose();

    geometry_msgs.Vector3 getScale();

    std_msgs.ColorRGBA getColor();

    String getText();

    void setText(String value);
}
