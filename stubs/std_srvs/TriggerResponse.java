/* Stand-in for the ROS message std_srvs/TriggerResponse: written for this project. */

package std_srvs;

public interface TriggerResponse extends org.ros.internal.message.Message {
    String _TYPE = "std_srvs/TriggerResponse";

    boolean getSuccess();

    void setSuccess(boolean value);

    String getMessage();

    void setMessage(String value);
}
