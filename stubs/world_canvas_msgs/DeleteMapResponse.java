/* Stand-in for the ROS message world_canvas_msgs/DeleteMapResponse: written for this project. */

package world_canvas_msgs;

public interface DeleteMapResponse extends org.ros.internal.message.Message {
    String _TYPE = "world_canvas_msgs/DeleteMapResponse";
}
