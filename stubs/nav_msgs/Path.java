/* Stand-in for the ROS message nav_msgs/Path: written for this project. */

package nav_msgs;

public interface Path extends org.ros.internal.message.Message {
    String _TYPE = "nav_msgs/Path";

    std_msgs.Header getHeader();

    java.util.List<geometry_msgs.PoseStamped> getPoses();
}
