/* Stand-in for the ROS message actionlib_msgs/GoalStatus: written for this project. */

package actionlib_msgs;

/**
 * Unlike rosjava's generated message, this stub has no setGoalId.
 */
public interface GoalStatus extends org.ros.internal.message.Message {
    String _TYPE = "actionlib_msgs/GoalStatus";
    byte PENDING = 0;
    byte ACTIVE = 1;
    byte PREEMPTED = 2;
    byte SUCCEEDED = 3;
    byte ABORTED = 4;
    byte REJECTED = 5;
    byte PREEMPTING = 6;
    byte RECALLING = 7;
    byte RECALLED = 8;
    byte LOST = 9;

    GoalID getGoalId();

    byte getStatus();

    void setStatus(byte value);

    String getText();

    void setText(String value);
}
