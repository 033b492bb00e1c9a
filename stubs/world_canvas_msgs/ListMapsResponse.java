/* Stand-in for the ROS message world_canvas_msgs/ListMapsResponse: written for this project. */

package world_canvas_msgs;

public interface ListMapsResponse extends org.ros.internal.message.Message {
    String _TYPE = "world_canvas_msgs/ListMapsResponse";

    java.util.List<MapListEntry> getMapList();
}
