/*
 * Shows the robot's reported pose as a pose shape and keeps its latest position and heading for
 * callers. Each Pose message on the subscribed topic moves the shape and overwrites x, y, the yaw
 * in degrees and two pose beans that the getters return. The layer's frame is fixed to the robot
 * frame given at construction and does not follow the messages.
 */
package com.ixtator.layer;

import com.ixtator.bean.FullRobotPose;
import com.ixtator.bean.RobotPose;
import com.ixtator.bean.SimpleRobotPose;
import com.ixtator.shape.PixelSpacePoseShape;

import geometry_msgs.Pose;

import javax.microedition.khronos.opengles.GL10;

import org.ros.android.view.visualization.VisualizationView;
import org.ros.android.view.visualization.layer.SubscriberLayer;
import org.ros.android.view.visualization.layer.TfLayer;
import org.ros.android.view.visualization.shape.Shape;
import org.ros.message.MessageListener;
import org.ros.namespace.GraphName;
import org.ros.node.ConnectedNode;
import org.ros.node.topic.Subscriber;
import org.ros.rosjava_geometry.Transform;

public class RobotLayer extends SubscriberLayer<Pose> implements TfLayer {

    private static final String TAG = RobotLayer.class.getSimpleName();

    private GraphName frame;
    private Shape shape;

    private double x;
    private double y;
    private double yawAngle;

    private RobotPose robotPose;

    private FullRobotPose fullRobotPose;

    public RobotLayer() {
        this(GraphName.of("robot_pose"), "base_footprint");
    }

    public RobotLayer(GraphName topicName, String robotFrame) {
        super(topicName, Pose._TYPE);
        this.frame = GraphName.of(robotFrame);
    }

    @Override
    public void draw(final VisualizationView view, final GL10 gl) {
        // shape exists only after onStart.
        if (shape != null){
            shape.draw(view, gl);
        }
    }

    @Override
    public void onStart(VisualizationView view, ConnectedNode connectedNode) {
        super.onStart(view, connectedNode);
        shape = new PixelSpacePoseShape();
        Subscriber<Pose> subscriber = getSubscriber();
        subscriber.addMessageListener(new MessageListener<Pose>() {
            @Override
            public void onNewMessage(Pose message) {

                shape.setTransform(Transform.fromPoseMessage(message));
                x = message.getPosition().getX();
                y = message.getPosition().getY();
                double z =message.getPosition().getZ();

                double quaternionX = message.getOrientation().getX();
                double quaternionY = message.getOrientation().getY();
                double quaternionZ = message.getOrientation().getZ();
                double quaternionW = message.getOrientation().getW();

                // Yaw from the quaternion, in degrees.
                yawAngle = Math.atan2(2 * (quaternionW * quaternionZ + quaternionX * quaternionY), 1 - 2 * (quaternionY * quaternionY + quaternionZ * quaternionZ)) * 180 / 3.1415926;
                // The yaw stored here lies between -180 and 180: the quaternion (0, 0, 0, 1) gives
                // atan2(0, 1) = 0, and a quarter turn about z, with z = w = 0.7071, gives atan2(1,
                // 0), which is 90 degrees.
                fullRobotPose = new FullRobotPose(x, y, z, quaternionX, quaternionY, quaternionZ, quaternionW, yawAngle);

                robotPose = new RobotPose(x, y, z, quaternionX, quaternionY, quaternionZ, quaternionW);
            }
        });
    }

    /**
     * The numeric getters return 0 until the first message arrives, and getFullRobotPose and
     * getRobotPose return null until then.
     */
    public double getRobotX() {
        return x;
    }

    public double getRobotY() {
        return y;
    }

    public double getRobotYawAngle() {
        return yawAngle;
    }

    /**
     * Builds a new object from the cached fields on each call.
     */
    public SimpleRobotPose getSimpleRobotPose() {
        return new SimpleRobotPose(x, y, yawAngle);
    }


    public FullRobotPose getFullRobotPose() {
        return fullRobotPose;
    }

    public RobotPose getRobotPose() {
        return robotPose;
    }

    @Override
    public GraphName getFrame() {
        return frame;
    }
}
