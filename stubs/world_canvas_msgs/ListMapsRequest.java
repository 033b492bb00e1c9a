/* Stand-in for the ROS message world_canvas_msgs/ListMapsRequest: written for this project. */

package world_canvas_msgs;

public interface ListMapsRequest extends org.ros.internal.message.Message {
    String _TYPE = "world_canvas_msgs/ListMapsRequest";
}
