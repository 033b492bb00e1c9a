/*
 * Tracks the robot's pose from two ROS topics and draws a heading marker for it in the
 * visualization view. onStart creates the shape and subscribes to the initial-pose and AMCL pose
 * topics. Each message moves the shape, overwrites the stored coordinates and yaw, and rebuilds
 * the pose objects that the getters return. The frame used for drawing starts as base_footprint
 * and becomes the frame id of the last message received. The listeners write the fields and the
 * getters and draw read them, so the values come from whichever topic delivered a message last.
 */
package com.ixtator.layer;

import com.ixtator.bean.FullRobotPose;
import com.ixtator.bean.RobotPose;
import com.ixtator.bean.SimpleRobotPose;
import com.ixtator.shape.EaiMetricSpacePoseShape;

import geometry_msgs.PoseWithCovarianceStamped;

import javax.microedition.khronos.opengles.GL10;

import org.ros.android.view.visualization.VisualizationView;
import org.ros.android.view.visualization.layer.DefaultLayer;
import org.ros.android.view.visualization.layer.TfLayer;
import org.ros.android.view.visualization.shape.Shape;
import org.ros.message.MessageListener;
import org.ros.namespace.GraphName;
import org.ros.node.ConnectedNode;
import org.ros.node.Node;
import org.ros.node.topic.Subscriber;
import org.ros.rosjava_geometry.FrameTransform;
import org.ros.rosjava_geometry.Transform;

/**
 * Its pose state is filled in only by the two listeners registered in onStart; before any message
 * the numeric getters return 0 and getRobotPose/getFullRobotPose return null.
 */
public class RobotPoseLayer extends DefaultLayer implements TfLayer {
    private static final String TAG = RobotPoseLayer.class.getSimpleName();

    private Shape shape;
    /**
     * Frame reported by getFrame; each incoming message replaces it with its header frame id.
     */
    private GraphName frame;

    //两个话题订阅器，分别是初始位姿和RobotPose的
    private Subscriber<PoseWithCovarianceStamped> initPoseSubscriber;
    private Subscriber<PoseWithCovarianceStamped> robotSubscriber;

    //初始位姿和RobotPose的话题名称
    private GraphName initPoseTopic = GraphName.of("initialpose");
    private GraphName robotTopic = GraphName.of("amcl_pose");

    //机器人姿态，包含x，y，z坐标和绕Z轴的旋转角度
    private double x;
    private double y;
    private double z;
    /**
     * Yaw in degrees, between -180 and 180, derived from the quaternion of the last message.
     */
    private double yawAngle;
    private FullRobotPose fullRobotPose;
    private RobotPose robotPose;

    public RobotPoseLayer() {
        this.frame = GraphName.of("base_footprint");
    }

    @Override
    public void draw(final VisualizationView view, final GL10 gl) {
        // shape stays null until onStart, so a draw call before that draws nothing.
        if (shape != null) {
            shape.draw(view, gl);
        }
    }

    @Override
    public void onStart(final VisualizationView view, final ConnectedNode connectedNode) {
        super.onStart(view, connectedNode);

        //实例化robot姿态航向对象
        shape = new EaiMetricSpacePoseShape();

        //订阅初始位姿的话题，获得姿态数据
        initPoseSubscriber = connectedNode.newSubscriber(initPoseTopic, "geometry_msgs/PoseWithCovarianceStamped");
        initPoseSubscriber.addMessageListener(new MessageListener<PoseWithCovarianceStamped>() {
            @Override
            public void onNewMessage(PoseWithCovarianceStamped poseWithCovarianceStamped) {
                //获取的robot的base_footprint 在 map 坐标系下坐标（同amcl_pos）
                frame = GraphName.of(poseWithCovarianceStamped.getHeader().getFrameId());
                // source and frame carry the same name, so the tree is asked for the header frame
                // relative to itself; when it returns null the shape keeps its previous transform,
                // while the stored values below are still updated.
                GraphName source = GraphName.of(poseWithCovarianceStamped.getHeader().getFrameId());
                FrameTransform frameTransform = view.getFrameTransformTree().transform(source, frame);

                if (frameTransform != null) {
                    Transform poseTransform = Transform.fromPoseMessage(poseWithCovarianceStamped.getPose().getPose());
                    shape.setTransform(frameTransform.getTransform().multiply(poseTransform));
                }

                x = poseWithCovarianceStamped.getPose().getPose().getPosition().getX();
                y = poseWithCovarianceStamped.getPose().getPose().getPosition().getY();
                z = poseWithCovarianceStamped.getPose().getPose().getPosition().getZ();

                double quaternionX = poseWithCovarianceStamped.getPose().getPose().getOrientation().getX();
                double quaternionY = poseWithCovarianceStamped.getPose().getPose().getOrientation().getY();
                double quaternionZ = poseWithCovarianceStamped.getPose().getPose().getOrientation().getZ();
                // These components feed the yaw formula below: for (0, 0, 0.7071, 0.7071) the
                // atan2 arguments are about 1.0 and 0.0, giving π/2 radians, about 90 degrees; the
                // identity (0, 0, 0, 1) gives 0.
                double quaternionW = poseWithCovarianceStamped.getPose().getPose().getOrientation().getW();

                //由四元数求绕Z轴的旋转弧度然后转化为角度
                yawAngle = Math.atan2(2 * (quaternionW * quaternionZ + quaternionX * quaternionY), 1 - 2 * (quaternionY * quaternionY + quaternionZ * quaternionZ)) * 180 / 3.1415926;

                //在内部构建一个robotPose对象，供外部通过getRobotPose/getFullRobotPose可以获取robot姿态
                robotPose = new RobotPose(x, y, z, quaternionX, quaternionY, quaternionZ, quaternionW);
                // Both objects are replaced rather than changed on each message, so a reference a
                // getter returned earlier keeps the older pose.
                fullRobotPose = new FullRobotPose(x, y, z, quaternionX, quaternionY, quaternionZ, quaternionW, yawAngle);
            }
        });

        //订阅AMCL的话题，获得姿态数据
        robotSubscriber = connectedNode.newSubscriber(robotTopic, "geometry_msgs/PoseWithCovarianceStamped");
        robotSubscriber.addMessageListener(new MessageListener<PoseWithCovarianceStamped>() {
            @Override
            public void onNewMessage(PoseWithCovarianceStamped poseWithCovarianceStamped) {
                //获取的robot的base_footprint 在 map 坐标系下坐标
                frame = GraphName.of(poseWithCovarianceStamped.getHeader().getFrameId());
                // Same frame and transform handling as the initial-pose listener, so either topic
                // can move the shape.
                GraphName source = GraphName.of(poseWithCovarianceStamped.getHeader().getFrameId());
                FrameTransform frameTransform = view.getFrameTransformTree().transform(source, frame);

                if (frameTransform != null) {
                    Transform poseTransform = Transform.fromPoseMessage(poseWithCovarianceStamped.getPose().getPose());
                    shape.setTransform(frameTransform.getTransform().multiply(poseTransform));
                }

                // Only x and y are read here; z keeps the value last set by the initial-pose
                // listener, or 0 before any, and that value goes into the poses built below.
                x = poseWithCovarianceStamped.getPose().getPose().getPosition().getX();
                y = poseWithCovarianceStamped.getPose().getPose().getPosition().getY();

                double quaternionX = poseWithCovarianceStamped.getPose().getPose().getOrientation().getX();
                double quaternionY = poseWithCovarianceStamped.getPose().getPose().getOrientation().getY();
                double quaternionZ = poseWithCovarianceStamped.getPose().getPose().getOrientation().getZ();
                double quaternionW = poseWithCovarianceStamped.getPose().getPose().getOrientation().getW();

                //由四元数求绕Z轴的旋转弧度然后转化为角度
                yawAngle = Math.atan2(2 * (quaternionW * quaternionZ + quaternionX * quaternionY), 1 - 2 * (quaternionY * quaternionY + quaternionZ * quaternionZ)) * 180 / 3.1415926;

                //在内部构建一个robotPose对象，供外部通过getRobotPose/getFullRobotPose可以获取robot姿态
                robotPose = new RobotPose(x, y, z, quaternionX, quaternionY, quaternionZ, quaternionW);
                fullRobotPose = new FullRobotPose(x, y, z, quaternionX, quaternionY, quaternionZ, quaternionW, yawAngle);
            }
        });
    }

    @Override
    public void onShutdown(final VisualizationView view, final Node node) {
        // Both subscribers are created in onStart, so this must follow it; they are shut down
        // before the base layer.
        initPoseSubscriber.shutdown();
        robotSubscriber.shutdown();
        super.onShutdown(view, node);
    }

    public double getRobotX() {
        return x;
    }

    public double getRobotY() {
        return y;
    }

    public double getRobotYawAngle() {
        return yawAngle;
    }

    public SimpleRobotPose getSimpleRobotPose() {
        // Builds a new object from the current fields on each call, so it is never null, unlike
        // getFullRobotPose and getRobotPose before the first message.
        return new SimpleRobotPose(x, y, yawAngle);
    }

    public FullRobotPose getFullRobotPose() {
        return fullRobotPose;
    }

    public RobotPose getRobotPose() {
        return robotPose;
    }

    /**
     * The frame reported through TfLayer; base_footprint until the first message arrives.
     */
    @Override
    public GraphName getFrame() {
        return frame;
    }
}
