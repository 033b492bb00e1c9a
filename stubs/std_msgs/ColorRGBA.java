/* Stand-in for the ROS message std_msgs/ColorRGBA: written for this project. */

package std_msgs;

public interface ColorRGBA extends org.ros.internal.message.Message {
    String _TYPE = "std_msgs/ColorRGBA";

    float getR();

    void setR(float value);

    float getG();

    void setG(float value);

    float getB();

    void setB(float value);

    float getA();

    void setA(float value);
}
