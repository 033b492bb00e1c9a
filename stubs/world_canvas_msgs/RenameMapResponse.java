/* Stand-in for the ROS message world_canvas_msgs/RenameMapResponse: written for this project. */

package world_canvas_msgs;

public interface RenameMapResponse extends org.ros.internal.message.Message {
    String _TYPE = "world_canvas_msgs/RenameMapResponse";
}
