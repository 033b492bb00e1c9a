/* Stand-in for the ROS message world_canvas_msgs/SaveMapRequest: written for this project. */

package world_canvas_msgs;

public interface SaveMapRequest extends org.ros.internal.message.Message {
    String _TYPE = "world_canvas_msgs/SaveMapRequest";

    String getMapName();

    void setMapName(String value);
}
