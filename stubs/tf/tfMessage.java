/* Stand-in for the ROS message tf/tfMessage: written for this project. */

package tf;

public interface tfMessage extends org.ros.internal.message.Message {
    String _TYPE = "tf/tfMessage";

    java.util.List<geometry_msgs.TransformStamped> getTransforms();
}
