/* Stand-in for the ROS message sensor_msgs/LaserScan: written for this project. */

package sensor_msgs;

/**
 * Unlike rosjava's LaserScan, this lacks intensities, scan time and time increment.
 */
public interface LaserScan extends org.ros.internal.message.Message {
    String _TYPE = "sensor_msgs/LaserScan";

    std_msgs.Header getHeader();

    float getAngleMin();

    void setAngleMin(float value);

    float getAngleMax();

    void setAngleMax(float value);

    float getAngleIncrement();

    void setAngleIncrement(float value);

    float getRangeMin();

    void setRangeMin(float value);

    float getRangeMax();

    void setRangeMax(float value);

    float[] getRanges();

    void setRanges(float[] value);
}
