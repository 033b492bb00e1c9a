/* Stand-in for the ROS message visualization_msgs/MarkerArray: written for this project. */

package visualization_msgs;

public interface MarkerArray extends org.ros.internal.message.Message {
    String _TYPE = "visualization_msgs/MarkerArray";

    java.util.List<Marker> getMarkers();
}
