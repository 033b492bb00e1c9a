/* Stand-in for the ROS message gmapping/ResetGmappingResponse: written for this project. */

package gmapping;

public interface ResetGmappingResponse extends org.ros.internal.message.Message {
    String _TYPE = "gmapping/ResetGmappingResponse";
}
