/* Stand-in for the ROS message world_canvas_msgs/MapListEntry: written for this project. */

package world_canvas_msgs;

public interface MapListEntry extends org.ros.internal.message.Message {
    String _TYPE = "world_canvas_msgs/MapListEntry";

    String getName();

    void setName(String value);

    String getMapId();

    void setMapId(String value);
}
