/* Stand-in for the ROS message visualization_msgs/Marker: written for this project. */

package visualization_msgs;

public interface Marker extends org.ros.internal.message.Message {
    String _TYPE = "visualization_msgs/Marker";
    int ARROW = 0;
    int CUBE = 1;
    int SPHERE = 2;
    int CYLINDER = 3;
    int LINE_STRIP = 4;
    int LINE_LIST = 5;
    int CUBE_LIST = 6;
    int SPHERE_LIST = 7;
    int POINTS = 8;
    int TEXT_VIEW_FACING = 9;
    int ADD = 0;
    int DELETE = 2;

    std_msgs.Header getHeader();

    void setHeader(std_msgs.Header value);

    String getNs();

    void setNs(String value);

    int getId();

    void setId(int value);

    int getType();

    void setType(int value);

    int getAction();

    void setAction(int value);

    geometry_msgs.Pose getPose();

    void setPose(geometry_msgs.Pose value);

    geometry_msgs.Vector3 getScale();

    void setScale(geometry_msgs.Vector3 value);

    std_msgs.ColorRGBA getColor();

    void setColor(std_msgs.ColorRGBA value);

    String getText();

    void setText(String value);
}
