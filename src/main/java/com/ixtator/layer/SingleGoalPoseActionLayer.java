/*
 * Turns touches on the map view into ROS messages that set the robot's initial pose or send a
 * navigation goal, and reports goal results back. A press held longer than 100 ms and released
 * places a pose arrow, dragging turns it toward the finger, and the next release publishes,
 * depending on the mode, either an initial pose with fixed covariance or, once an initial pose
 * exists, a goal on both the simple-goal and move_base action topics. The last goal is kept so
 * cancelNavigation and continueNavigation can reuse it, and setInitRobotPose and navToGoalPose
 * publish the same messages from a given RobotPose instead of a touch. onStart must run first,
 * since it creates every publisher and the subscriber that forwards move_base result statuses to
 * the listener.
 */
package com.ixtator.layer;

import actionlib_msgs.GoalID;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ixtator.bean.RobotPose;
import com.ixtator.listener.OnGoalStatusListener;
import com.ixtator.listener.OnMapClickListener;
import com.ixtator.shape.PixelSpacePoseShape;
import com.ixtator.utils.RobotGoalSaver;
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

public class SingleGoalPoseActionLayer extends DefaultLayer {
    private static final String TAG = SingleGoalPoseActionLayer.class.getSimpleName();

    /**
     * A {@link Publisher} for initializing the robot's pose.
     */
    private Publisher<PoseWithCovarianceStamped> initialPosePublisher;
    /**
     * A {@link Publisher} for the simple navigation goal.
     */
    private Publisher<PoseStamped> simpleGoalPublisher;
    /**
     * A {@link Publisher} for the move_base action goal.
     */
    private Publisher<MoveBaseActionGoal> moveBaseActionGoalPublisher;

    /**
     * Publishes the id of the last action goal to cancel it; see cancelNavigation.
     */
    private Publisher<GoalID> cancelNavigationPublisher;

    /**
     * Stored in onStart; its clock stamps every goal and supplies the text of the goal ids.
     */
    private ConnectedNode connectedNode;

    /**
     * Initialization mode.
     */
    private int mode;

    /**
     * Initializing the robot's pose.
     */
    private static final int POSE_MODE = 0;

    /**
     * Sending a navigation goal.
     */
    private static final int GOAL_MODE = 1;


    /**
     * Frame and topic names, set to defaults in the constructor; mapFrame is also the header frame
     * of published initial poses and goals.
     */
    private String mapFrame;
    private String robotFrame;
    private String initialPoseTopic;
    private String simpleGoalTopic;
    private String moveBaseGoalTopic;

    private String cancelNavigationTopic;

    /**
     * Built in onStart; its long-press handler places the arrow the way onTouchEvent does and also
     * jumps the camera to the map frame.
     */
    private GestureDetector gestureDetector;

    private Shape shape;
    /**
     * Arrow transform in the robot frame: the shape draws it and drags turn it, and in goal mode
     * it becomes the goal pose.
     */
    private Transform pose;
    /**
     * The same touched point converted in the map frame; in pose mode its position, with the angle
     * toward the release point, becomes the initial pose.
     */
    private Transform fixedPose;
    /**
     * True while an arrow is placed and waiting for the release that publishes it; draw and
     * onTouchEvent branch on it.
     */
    private boolean visible;


    /**
     * The last goal sent is kept here for continueNavigation and cancelNavigation; both stay null
     * until the first goal.
     */
    private PoseStamped poseStamped;
    private PoseWithCovarianceStamped initialPose;
    private MoveBaseActionGoal moveBaseActionGoal;

    private VisualizationView view;

    private OnMapClickListener onMapClickListener;
    /**
     * Mirrors whether onMapClickListener is non-null, so callbacks are skipped when none is set.
     */
    private boolean isMapClickListener;

    private OnGoalStatusListener onGoalStatusListener;
    private boolean isGoalStatusListener;

    private Subscriber<MoveBaseActionResult> moveBaseActionResultSubscriber;
    private String moveBaseResultTopic;

    public void setOnMapClickListener(OnMapClickListener onMapClickListener) {
        isMapClickListener = onMapClickListener != null;
        this.onMapClickListener = onMapClickListener;
    }

    public void setOnGoalStatusListener(OnGoalStatusListener onGoalStatusListener) {
        isGoalStatusListener = onGoalStatusListener != null;
        this.onGoalStatusListener = onGoalStatusListener;
    }

    private Context context;

    /**
     * Only sets the default frames and topics; the publishers do not exist until onStart.
     */
    public SingleGoalPoseActionLayer(Context context) {
        this.visible = false;
        this.mapFrame = "map";
        this.robotFrame = "base_footprint";
        this.initialPoseTopic = "initialpose";
        this.simpleGoalTopic = "move_base_simple/goal";
        this.moveBaseGoalTopic = "move_base/goal";
        this.cancelNavigationTopic = "move_base/cancel";
        moveBaseResultTopic = "move_base/result";
        this.context = context;
    }

    /**
     * Set by every published initial pose, from a touch or from setInitRobotPose, and never reset;
     * touch goals are sent only once it is true.
     */
    private boolean isInitPose = false;

    /**
     * Event times in milliseconds of the last down and up, used to tell a held press from a short
     * tap.
     */
    private long downTime = 0;
    private long upTime = 0;

    /**
     * Only changes what the next release of a placed arrow publishes; an arrow already shown keeps
     * its position.
     */
    public void setInitPoseMode() {
        mode = POSE_MODE;
    }

    public void setGoalPoseMode() {
        mode = GOAL_MODE;
    }

    @Override
    public void draw(final VisualizationView view, final GL10 gl) {
        // visible is set only after pose is assigned, so the check guards against drawing with no
        // arrow.
        if (visible) {
            Preconditions.checkNotNull(pose);
            shape.draw(view, gl);
        }
    }

    /**
     * Angle of the vector from the pose point to the touch point.
     */
    private double angle(double camX, double camY, double poseX, double poseY) {
        // Example: pose at (0, 0) and touch at (1, 1) give atan2(1, 1) = π/4, so the arrow points
        // 45 degrees from the x axis; results lie between -π and π.
        double dx = camX - poseX;
        double dy = camY - poseY;

        return Math.atan2(dy, dx);
    }

    @Override
    public boolean onTouchEvent(final VisualizationView view, final MotionEvent event) {
        if (visible) {
            Preconditions.checkNotNull(pose);

            // ACTION_DOWN while the arrow is visible matches neither branch and falls through to
            // the switch below, where it only records downTime.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                //拖动时根据触点方向旋转箭头
                Vector3 poseVector = pose.apply(Vector3.zero());
                // Only the arrow's position is kept; its rotation is rebuilt from the pointer on
                // each move, so the last drag point sets the heading.
                Vector3 pointerVector = view.getCamera().toCameraFrame((int) event.getX(), (int) event.getY());

                double angle = angle(pointerVector.getX(), pointerVector.getY(), poseVector.getX(), poseVector.getY());
                pose = Transform.translation(poseVector).multiply(Transform.zRotation(angle));

                shape.setTransform(pose);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                switch (mode) {
                    case POSE_MODE:
                        // The release point is converted in the map frame to match fixedPose, then
                        // the camera goes back to the robot frame.
                        view.getCamera().setFrame(mapFrame);
                        Vector3 poseVector = fixedPose.apply(Vector3.zero());
                        Vector3 pointerVector = view.getCamera().toCameraFrame((int) event.getX(), (int) event.getY());

                        double angle = angle(pointerVector.getX(), pointerVector.getY(), poseVector.getX(), poseVector.getY());

                        fixedPose = Transform.translation(poseVector).multiply(Transform.zRotation(angle));
                        view.getCamera().setFrame(robotFrame);
                        PoseStamped initPoseStamped = fixedPose.toPoseStampedMessage(GraphName.of(robotFrame),
                                connectedNode.getCurrentTime(), simpleGoalPublisher.newMessage());
                        initialPose = initialPosePublisher.newMessage();
                        initialPose.getHeader().setFrameId(mapFrame);
                        initialPose.getPose().setPose(initPoseStamped.getPose());
                        // The covariance is a 6x6 row-major array over x, y, z and the three
                        // rotations: index 0 is the x variance and 7 the y variance, both 0.25
                        // (0.5 squared), and 35 is the yaw variance; other entries keep the values
                        // the new message has.
                        double[] covariance = initialPose.getPose().getCovariance();
                        covariance[0] = 0.5 * 0.5;
                        covariance[7] = 0.5 * 0.5;
                        covariance[35] = 0.06853891909122467;
                        initialPose.getPose().setCovariance(covariance);
                        initialPosePublisher.publish(initialPose);
                        // From here on, releases in goal mode publish goals.
                        isInitPose = true;

                        if (isMapClickListener) {
                            // false marks an initial pose; goal releases pass true.
                            onMapClickListener.onClicked(false, RobotPoseUtil.getRobotPose(initPoseStamped));
                        }

                        break;
                    case GOAL_MODE:
                        // Without an initial pose nothing is published and the listener below
                        // is not called.
                        if (isInitPose) {
                            // Stamped with the map frame and the current node time; the message is
                            // kept in poseStamped for later reuse.
                            poseStamped = pose.toPoseStampedMessage(GraphName.of(mapFrame),
                                    connectedNode.getCurrentTime(), simpleGoalPublisher.newMessage());

                            //发布模拟导航目标点
                            simpleGoalPublisher.publish(poseStamped);


                            //发布实际导航目标点
                            moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
                            // The action goal shares the simple goal's header, so both carry the
                            // same frame and stamp.
                            moveBaseActionGoal.setHeader(poseStamped.getHeader());
                            moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
                            // The id joins a fixed prefix with the text of the current time, so
                            // goals sent at different times get different ids; cancelNavigation
                            // later sends this id.
                            moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());

                            moveBaseActionGoal.getGoal().setTargetPose(poseStamped);

                            moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
                        }

                        if (isMapClickListener && isInitPose) {
                            onMapClickListener.onClicked(true, RobotPoseUtil.getRobotPose(poseStamped));
                        }

                        break;
                }

                // The arrow is hidden after every release, whether or not anything was published,
                // so the next press starts a new placement.
                visible = false;
                return true;
            }
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_UP:
                upTime = event.getEventTime();
                // Example: down at 1000 ms and up at 1150 ms gives 150, which shows the arrow; an
                // up at 1080 ms gives 80 and does nothing.
                long atime = upTime - downTime;
                //按下超过100毫秒后抬起，在抬起位置显示位姿箭头
                if (atime > 100) {
                    // pose is converted in the robot frame, in which it is drawn and turned, and
                    // fixedPose in the map frame. The camera returns to the robot frame afterwards.
                    view.getCamera().setFrame(robotFrame);
                    pose = Transform.translation(view.getCamera().toCameraFrame((int) event.getX(), (int) event.getY()));
                    shape.setTransform(pose);
                    view.getCamera().setFrame(mapFrame);
                    fixedPose = Transform.translation(view.getCamera().toCameraFrame((int) event.getX(), (int) event.getY()));
                    view.getCamera().setFrame(robotFrame);
                    visible = true;
                    return true;
                }
        }

        // Every event is reported as consumed, whichever branch ran.
        return true;
    }

    @Override
    public void onStart(final VisualizationView view, final ConnectedNode connectedNode) {
        this.connectedNode = connectedNode;
        shape = new PixelSpacePoseShape();
        // Each start resets to pose mode.
        mode = POSE_MODE;
        this.view = view;

        initialPosePublisher =
                connectedNode.newPublisher(initialPoseTopic,
                        "geometry_msgs/PoseWithCovarianceStamped");
        simpleGoalPublisher =
                connectedNode.newPublisher(simpleGoalTopic, "geometry_msgs/PoseStamped");
        moveBaseActionGoalPublisher =
                connectedNode.newPublisher(moveBaseGoalTopic, "move_base_msgs/MoveBaseActionGoal");

        cancelNavigationPublisher =
                connectedNode.newPublisher(cancelNavigationTopic, "actionlib_msgs/GoalID");

        // Posted to the view so the GestureDetector is built on the view's UI thread, which has
        // the Looper it needs.
        view.post(new Runnable() {
            @Override
            public void run() {
                gestureDetector = new GestureDetector(view.getContext(),
                        new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public void onLongPress(MotionEvent e) {
                                pose = Transform.translation(view.getCamera().toCameraFrame(
                                        (int) e.getX(), (int) e.getY()));


                                shape.setTransform(pose);
                                // Unlike the onTouchEvent path, this also moves the camera to the
                                // map frame with jumpToFrame before converting fixedPose.
                                view.getCamera().setFrame(mapFrame);
                                view.getCamera().jumpToFrame(mapFrame);
                                fixedPose = Transform.translation(view.getCamera().toCameraFrame(
                                        (int) e.getX(), (int) e.getY()));
                                view.getCamera().setFrame(robotFrame);
                                visible = true;
                            }
                        });
            }
        });


        moveBaseActionResultSubscriber = connectedNode.newSubscriber(moveBaseResultTopic, "move_base_msgs/MoveBaseActionResult");
        moveBaseActionResultSubscriber.addMessageListener(new MessageListener<MoveBaseActionResult>() {
            @Override
            public void onNewMessage(MoveBaseActionResult moveBaseActionResult) {

                // Every result on the topic is forwarded, whatever goal id it belongs to; the byte
                // is the actionlib status code.
                byte status = moveBaseActionResult.getStatus().getStatus();

                if (isGoalStatusListener) {
                    onGoalStatusListener.onStatusResult(status);
                }

            }
        });


    }

    @Override
    public void onShutdown(final VisualizationView view, final Node node) {
        // Releases the four publishers and the result subscriber created in onStart.
        initialPosePublisher.shutdown();
        simpleGoalPublisher.shutdown();
        moveBaseActionGoalPublisher.shutdown();
        cancelNavigationPublisher.shutdown();
        moveBaseActionResultSubscriber.shutdown();
    }

    public void cancelNavigation() {
        // Null until a goal has been sent by a touch or by navToGoalPose, so nothing is cancelled
        // before that; afterwards it cancels the most recent goal.
        if (moveBaseActionGoal != null) {
            cancelNavigationPublisher.publish(moveBaseActionGoal.getGoalId());
        }
    }


    /**
     * Republishes the last goal with its original goal id and stamp. Before any goal has been
     * sent, nothing is published.
     */
    public void continueNavigation() {
        if (poseStamped != null && moveBaseActionGoal != null) {
            simpleGoalPublisher.publish(poseStamped);
            moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
        }
    }

    /**
     * Uses the same covariance as the touch path and, like it, enables goal publishing from
     * touches. The stored poseStamped stays the last goal.
     */
    public void setInitRobotPose(RobotPose robotPose) {
        PoseWithCovarianceStamped initialPose = initialPosePublisher.newMessage();
        PoseStamped initPoseStamped = simpleGoalPublisher.newMessage();
        // The message and the robot pose are passed to RobotPoseUtil, and only the message's pose
        // part is copied into the initial pose below.
        RobotPoseUtil.getPoseStamped(initPoseStamped, robotPose);

        initialPose.getHeader().setFrameId(mapFrame);
        initialPose.getPose().setPose(initPoseStamped.getPose());
        double[] covariance = initialPose.getPose().getCovariance();
        covariance[0] = 0.5 * 0.5;
        covariance[7] = 0.5 * 0.5;
        covariance[35] = 0.06853891909122467;
        initialPose.getPose().setCovariance(covariance);
        initialPosePublisher.publish(initialPose);
        isInitPose = true;
    }

    /**
     * The header gets the map frame and the current time, as on the touch path, and the action goal
     * copies it. Unlike the touch path, this publishes whether or not an initial pose was set.
     */
    public void navToGoalPose(RobotPose robotPose) {
        poseStamped = simpleGoalPublisher.newMessage();
        poseStamped.getHeader().setFrameId(mapFrame);
        poseStamped.getHeader().setStamp(connectedNode.getCurrentTime());

        // Position and orientation are copied field by field from the RobotPose, so its quaternion
        // is sent as given.
        poseStamped.getPose().getPosition().setX(robotPose.getPointX());
        poseStamped.getPose().getPosition().setY(robotPose.getPointY());
        poseStamped.getPose().getPosition().setZ(robotPose.getPointZ());
        poseStamped.getPose().getOrientation().setX(robotPose.getQuaternionX());
        poseStamped.getPose().getOrientation().setY(robotPose.getQuaternionY());
        poseStamped.getPose().getOrientation().setZ(robotPose.getQuaternionZ());
        poseStamped.getPose().getOrientation().setW(robotPose.getQuaternionW());

        //发布模拟导航目标点
        simpleGoalPublisher.publish(poseStamped);

        //发布实际导航目标点
        moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
        moveBaseActionGoal.setHeader(poseStamped.getHeader());
        moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
        // Same id scheme as the touch path.
        moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());

        moveBaseActionGoal.getGoal().setTargetPose(poseStamped);

        moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
    }

    public void navToGoalPose() {
        // Delegates with the pose RobotGoalSaver returns for the context given to the constructor.
        navToGoalPose(RobotGoalSaver.getPose(context));
    }
}
