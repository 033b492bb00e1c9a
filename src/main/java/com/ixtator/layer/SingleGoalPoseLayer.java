/*
 * Lets a user place a pose on a map view by touch and publishes it over ROS, either as an initial
 * localization pose or as a navigation goal. A release after a touch held more than 100 ms, or a
 * long press, places an arrow shape. While the arrow is visible, drag events turn it toward the
 * finger, and lifting the finger publishes according to the current mode and hides the arrow.
 * onStart must run before any touch, draw or public call, because it creates the shape, publishers
 * and node reference. The placed poses, visibility flag, mode, initial-pose flag and last goal are
 * state shared by the touch path, the long-press handler and the public methods.
 */
package com.ixtator.layer;

import actionlib_msgs.GoalID;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ixtator.bean.RobotPose;
import com.ixtator.listener.OnGoalStatusListener;
import com.ixtator.listener.OnMapClickListener;
import com.ixtator.shape.PixelSpacePoseShape;
import com.ixtator.utils.RobotPoseUtil;
import com.google.common.base.Preconditions;

import geometry_msgs.PoseStamped;
import geometry_msgs.PoseWithCovarianceStamped;

import javax.microedition.khronos.opengles.GL10;

import move_base_msgs.MoveBaseActionGoal;
import move_base_msgs.MoveBaseActionResult;

import org.ros.android.view.visualization.VisualizationView;
import org.ros.android.view.visualization.layer.DefaultLayer;
import org.ros.android.view.visualization.shape.Shape;
import org.ros.message.MessageListener;
import org.ros.namespace.GraphName;
import org.ros.node.ConnectedNode;
import org.ros.node.Node;
import org.ros.node.topic.Publisher;
import org.ros.node.topic.Subscriber;
import org.ros.rosjava_geometry.Transform;
import org.ros.rosjava_geometry.Vector3;

public class SingleGoalPoseLayer extends DefaultLayer {
    private static final String TAG = SingleGoalPoseLayer.class.getSimpleName();


    // robot pose
    private Transform pose;

    /**
     * Pointer position in the map frame, used only by POSE_MODE as the origin of the initial pose;
     * its heading is recomputed when the finger lifts.
     */
    private Transform fixedPose;

    /**
     * Arrow drawn at pose; it is created in onStart, so draw and touch handling rely on onStart
     * having run.
     */
    private Shape shape;

    private Publisher<PoseWithCovarianceStamped> initialPosePublisher;

    private Publisher<PoseStamped> simpleGoalPublisher;

    private Publisher<MoveBaseActionGoal> moveBaseActionGoalPublisher;

    /**
     * True from placing the arrow until the next finger release, and it decides whether touches
     * rotate and publish or place a new arrow.
     */
    private boolean visible;

    private int mode;

    private static final int POSE_MODE = 0;
    private static final int GOAL_MODE = 1;

    private ConnectedNode connectedNode;

    private GestureDetector gestureDetector;

    // map frame
    private String mapFrame = "map";

    // robot frame
    private String robotFrame = "base_footprint";

    // init pose
    private String initialPoseTopic = "initialpose";

    // simple goal
    private String simpleGoalTopic = "move_base_simple/goal";

    // move_base
    private String moveBaseGoalTopic = "move_base/goal";

    // init robot pose flag
    private boolean isInitPose = false;

    // cancel nav goal
    private String cancelNavTopic = "move_base/cancel";

    // cancel goal
    private Publisher<GoalID> cancelNavigationPublisher;

    // last goal
    private PoseStamped poseStamped;
    /**
     * Last action goal sent; cancelNavigation reuses its GoalID, and continueNavigation
     * republishes it unchanged.
     */
    private MoveBaseActionGoal moveBaseActionGoal;

    // set the listener of map clicked event
    public void setOnMapClickListener(OnMapClickListener onMapClickListener) {
        // The flag is cached so that callbacks test a boolean, and a null listener turns
        // notifications off.
        isMapClickListener = onMapClickListener != null;
        this.onMapClickListener = onMapClickListener;
    }

    private OnMapClickListener onMapClickListener;
    private boolean isMapClickListener;

    // set the listener of goal status result event
    public void setOnGoalStatusListener(OnGoalStatusListener onGoalStatusListener) {
        isGoalStatusListener = onGoalStatusListener != null;
        this.onGoalStatusListener = onGoalStatusListener;
    }

    private OnGoalStatusListener onGoalStatusListener;
    private boolean isGoalStatusListener;

    // listen the move_base result
    private Subscriber<MoveBaseActionResult> moveBaseActionResultSubscriber;

    private String moveBaseResultTopic = "move_base/result";


    /**
     * Hidden until a touch places the arrow, so draw does nothing before that.
     */
    public SingleGoalPoseLayer() {
        visible = false;
    }

    // set initialize pose mode
    public void setInitPoseMode() {
        mode = POSE_MODE;
    }

    // clear last goal
    private void clearGoal() {
        poseStamped = null;
    }

    // set the navigation goal mode
    public void setGoalPoseMode() {
        mode = GOAL_MODE;
    }

    @Override
    public void draw(VisualizationView view, GL10 gl) {
        // pose is set whenever visible becomes true, so the check holds on the normal touch path.
        if (visible) {//once long_pressed -> draw
            Preconditions.checkNotNull(pose);
            shape.draw(view, gl);
        }
    }

    /**
     * Returns the heading in radians from point 2 to point 1 via atan2(y1 - y2, x1 - x2). For
     * example, pointer (1, 1) and pose (0, 0) give atan2(1, 1) = π/4, so the arrow points up and
     * to the right.
     */
    private double angle(double x1, double y1, double x2, double y2) {
        double deltaX = x1 - x2;
        double deltaY = y1 - y2;
        return Math.atan2(deltaY, deltaX);
    }

    /**
     * Timestamps of the last down and up events; their difference tells a placing touch from a
     * short tap.
     */
    private long downTime = 0;
    private long upTime = 0;


    @Override
    public boolean onTouchEvent(VisualizationView view, MotionEvent event) {
        if (visible) {
            Preconditions.checkNotNull(pose);
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Only the translation of the old pose is kept and a new z rotation is built on
                // it, so the arrow pivots about its placed point instead of moving.
                Vector3 poseVector = pose.apply(Vector3.zero());
                Vector3 pointerVector = view.getCamera().toCameraFrame((int) event.getX(), (int) event.getY());
                double angle = angle(pointerVector.getX(), pointerVector.getY(), poseVector.getX(), poseVector.getY());
                pose = Transform.translation(poseVector).multiply(Transform.zRotation(angle));
                shape.setTransform(pose);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                PoseStamped message;
                switch (mode) {
                    // The camera is switched to the map frame so the pointer maps into the same
                    // frame as fixedPose, and it is switched back afterwards.
                    case POSE_MODE:
                        // map frame
                        view.getCamera().setFrame(mapFrame);

                        Vector3 poseVector = fixedPose.apply(Vector3.zero());
                        Vector3 pointerVector = view.getCamera().toCameraFrame((int) event.getX(), (int) event.getY());
                        double angle = angle(pointerVector.getX(), pointerVector.getY(), poseVector.getX(), poseVector.getY());
                        fixedPose = Transform.translation(poseVector).multiply(Transform.zRotation(angle));
                        view.getCamera().setFrame(robotFrame);//reset to robot frame

                        // This message supplies only its pose; the initial pose message gets its
                        // own header frame id, the map frame.
                        PoseStamped initPose = fixedPose.toPoseStampedMessage(GraphName.of(robotFrame),
                                connectedNode.getCurrentTime(),
                                simpleGoalPublisher.newMessage());

                        PoseWithCovarianceStamped initialPoseMsg =
                                initialPosePublisher.newMessage();

                        initialPoseMsg.getHeader().setFrameId(mapFrame);

                        initialPoseMsg.getPose().setPose(initPose.getPose());

                        // assign values
                        double[] covariance = initialPoseMsg.getPose().getCovariance();
                        covariance[0] = 0.25; // x
                        covariance[7] = 0.25; // y
                        covariance[35] = 0.06853891909122467; // theta^2
                        initialPoseMsg.getPose().setCovariance(covariance);

                        // publish init pose
                        initialPosePublisher.publish(initialPoseMsg);

                        // init robot pose flag
                        isInitPose = true;

                        // false tells the listener this click set an initial pose and not a goal.
                        if (isMapClickListener) {
                            onMapClickListener.onClicked(false, RobotPoseUtil.getRobotPose(initPose));
                        }
                        break;
                    case GOAL_MODE:
                        // init robot pose first
                        if (isInitPose) {
                            message = pose.toPoseStampedMessage(
                                    GraphName.of(mapFrame),//map坐标系
                                    connectedNode.getCurrentTime(),
                                    simpleGoalPublisher.newMessage());

                            // The same goal goes out twice, as a simple goal and wrapped in an
                            // action goal, and is also kept for continueNavigation.
                            simpleGoalPublisher.publish(message);

                            poseStamped = message;

                            moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();

                            moveBaseActionGoal.setHeader(message.getHeader());

                            moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());

                            // The id is a fixed prefix plus the current time, so goals sent at
                            // different times get different ids.
                            moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());

                            moveBaseActionGoal.getGoal().setTargetPose(message);

                            moveBaseActionGoalPublisher.publish(moveBaseActionGoal);

                            if (isMapClickListener) {
                                onMapClickListener.onClicked(true, RobotPoseUtil.getRobotPose(message));
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Every release while visible hides the arrow, whatever the mode and whether or
                // not anything was published.
                visible = false;
                return true;
            }
        }

        // Reached when no arrow is visible, or when one is and the event is neither a move nor a
        // release, such as a new down that resets downTime.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_UP:
                upTime = event.getEventTime();
                long atime = upTime - downTime;
                // Only a release more than 100 ms after the down places the arrow. For example,
                // down at 1000 and up at 1150 gives 150, which places it, and up at 1080 gives 80,
                // which is ignored.
                if (atime > 100) {
                    // 2d view pixel to robot and map coordinates
                    {
                        // robot frame
                        view.getCamera().setFrame(robotFrame);

                        // Both transforms come from the same pixel: pose, in the robot frame, is
                        // drawn and sent as a goal, while fixedPose, in the map frame, is used for
                        // the initial pose.
                        pose = Transform.translation(
                                view.getCamera().toCameraFrame((int) event.getX(),
                                        (int) event.getY()));
                        shape.setTransform(pose);

                        view.getCamera().setFrame(mapFrame);
                        fixedPose = Transform.translation(
                                view.getCamera().toCameraFrame((int) event.getX(),
                                        (int) event.getY()));
                        view.getCamera().setFrame(robotFrame);
                        // From here the next move rotates the arrow and the next release
                        // publishes.
                        visible = true;
                    }
                }
                break;
        }
        // Every event is reported as handled, including short taps that change nothing.
        return true;
    }

    @Override
    public void onStart(final VisualizationView view, ConnectedNode connectedNode) {
        this.connectedNode = connectedNode;
        shape = new PixelSpacePoseShape();
        // Each start resets to POSE_MODE, so goals need a call to setGoalPoseMode after onStart.
        mode = POSE_MODE;

        // init pose publisher
        initialPosePublisher = connectedNode.newPublisher(initialPoseTopic,
                PoseWithCovarianceStamped._TYPE);
        // simple goal publisher
        simpleGoalPublisher = connectedNode.newPublisher(simpleGoalTopic,
                PoseStamped._TYPE);
        // move_base goal publisher
        moveBaseActionGoalPublisher = connectedNode.newPublisher(moveBaseGoalTopic,
                MoveBaseActionGoal._TYPE);

        cancelNavigationPublisher = connectedNode.newPublisher(cancelNavTopic,
                GoalID._TYPE);

        // create the gesture detector on the view's UI thread
        view.post(new Runnable() {
            @Override
            public void run() {
                // The long-press handler places the arrow like the timed release does, but it
                // computes pose in whatever frame the camera has and makes the camera jump to the
                // map frame before computing fixedPose.
                gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(MotionEvent e) {
                        pose = Transform.translation(
                                view.getCamera().toCameraFrame((int) e.getX(), (int) e.getY()));
                        shape.setTransform(pose);

                        view.getCamera().setFrame(mapFrame);
                        view.getCamera().jumpToFrame(mapFrame);
                        fixedPose = Transform.translation(
                                view.getCamera().toCameraFrame((int) e.getX(), (int) e.getY()));
                        view.getCamera().setFrame(robotFrame);
                        visible = true;
                    }
                });
            }
        });


        //listen the move_base result topic
        moveBaseActionResultSubscriber = connectedNode.newSubscriber(moveBaseResultTopic, MoveBaseActionResult._TYPE);
        // The raw status byte of every result on the topic is forwarded, whatever its goal id.
        moveBaseActionResultSubscriber.addMessageListener(new MessageListener<MoveBaseActionResult>() {
            @Override
            public void onNewMessage(MoveBaseActionResult moveBaseActionResult) {
                byte status = moveBaseActionResult.getStatus().getStatus();
                if (isGoalStatusListener) {
                    onGoalStatusListener.onStatusResult(status);
                }
            }
        });
    }

    @Override
    public void onShutdown(VisualizationView view, Node node) {
        // The shutdown order matches creation, and it needs onStart to have created every
        // publisher and the subscriber.
        initialPosePublisher.shutdown();
        simpleGoalPublisher.shutdown();
        moveBaseActionGoalPublisher.shutdown();
        cancelNavigationPublisher.shutdown();
        moveBaseActionResultSubscriber.shutdown();
    }

    // cancel the last goal
    public void cancelNavigation() {
        // Before the first goal there is no id, so nothing is published.
        if (moveBaseActionGoal != null) {
            cancelNavigationPublisher.publish(moveBaseActionGoal.getGoalId());
        }
    }

    // continue the last goal
    public void continueNavigation() {
        // The stored messages are sent again unchanged, with their original stamps and goal id.
        if (poseStamped != null && moveBaseActionGoal != null) {
            simpleGoalPublisher.publish(poseStamped);
            moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
        }
    }

    // set init robot pose directly.
    public void setInitRobotPose(RobotPose robotPose) {
        // Builds the same initial pose message as the touch path from a given pose, but without
        // notifying the map click listener.
        PoseWithCovarianceStamped initialPoseMsg =
                initialPosePublisher.newMessage();

        // A local, so that the stored last goal stays for continueNavigation.
        PoseStamped initPoseStamped = simpleGoalPublisher.newMessage();
        RobotPoseUtil.getPoseStamped(initPoseStamped, robotPose);

        initialPoseMsg.getHeader().setFrameId(mapFrame);

        initialPoseMsg.getPose().setPose(initPoseStamped.getPose());

        double[] covariance = initialPoseMsg.getPose().getCovariance();
        covariance[0] = 0.25; // x
        covariance[7] = 0.25; // y
        covariance[35] = 0.06853891909122467; // theta^2
        initialPoseMsg.getPose().setCovariance(covariance);

        // publish init pose
        initialPosePublisher.publish(initialPoseMsg);

        // init robot pose flag
        isInitPose = true;
    }

    // navigate to the given goal pose directly.
    public void navToGoalPose(RobotPose robotPose) {
        // Unlike a touch goal, this skips the isInitPose check. The action goal copies the header
        // as it is.
        poseStamped = simpleGoalPublisher.newMessage();
        // Position and quaternion are copied field by field from the given pose into the map frame
        // message.
        poseStamped.getHeader().setFrameId(mapFrame);
        poseStamped.getHeader().setStamp(connectedNode.getCurrentTime());
        poseStamped.getPose().getPosition().setX(robotPose.getPointX());
        poseStamped.getPose().getPosition().setY(robotPose.getPointY());
        poseStamped.getPose().getPosition().setZ(robotPose.getPointZ());
        poseStamped.getPose().getOrientation().setX(robotPose.getQuaternionX());
        poseStamped.getPose().getOrientation().setY(robotPose.getQuaternionY());
        poseStamped.getPose().getOrientation().setZ(robotPose.getQuaternionZ());
        poseStamped.getPose().getOrientation().setW(robotPose.getQuaternionW());

        simpleGoalPublisher.publish(poseStamped);

        // This replaces the stored action goal, so cancelNavigation and continueNavigation then
        // act on this goal.
        moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();

        moveBaseActionGoal.setHeader(poseStamped.getHeader());

        moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());

        moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());

        moveBaseActionGoal.getGoal().setTargetPose(poseStamped);

        moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
    }
}
