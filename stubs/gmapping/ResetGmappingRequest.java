/* Stand-in for the ROS message gmapping/ResetGmappingRequest: written for this project. */

package gmapping;

public interface ResetGmappingRequest extends org.ros.internal.message.Message {
    String _TYPE = "gmapping/ResetGmappingRequest";

    int getA();

    void setA(int value);
}
