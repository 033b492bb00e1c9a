/* Stand-in for the ROS message world_canvas_msgs/PublishMapRequest: written for this project. */

package world_canvas_msgs;

public interface PublishMapRequest extends org.ros.internal.message.Message {
    String _TYPE = "world_canvas_msgs/PublishMapRequest";

    String getMapId();

    void setMapId(String value);
}
