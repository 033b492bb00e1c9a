/* Stand-in for the ROS message world_canvas_msgs/RenameMapRequest: written for this project. */

package world_canvas_msgs;

public interface RenameMapRequest extends org.ros.internal.message.Message {
    String _TYPE = "world_canvas_msgs/RenameMapRequest";

    String getMapId();

    void setMapId(String value);

    String getNewName();

    void setNewName(String value);
}
