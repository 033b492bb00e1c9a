/* Stand-in for the ROS message std_srvs/TriggerRequest: written for this project. */

package std_srvs;

public interface TriggerRequest extends org.ros.internal.message.Message {
    String _TYPE = "std_srvs/TriggerRequest";
}
