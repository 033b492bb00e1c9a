/* Stand-in for the ROS message world_canvas_msgs/DeleteMapRequest: written for this project. */

package world_canvas_msgs;

public interface DeleteMapRequest extends org.ros.internal.message.Message {
    String _TYPE = "world_canvas_msgs/DeleteMapRequest";

    String getMapId();

    void setMapId(String value);
}
