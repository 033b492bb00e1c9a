/*
 * Lets a user set the robot's initial pose on a ROS map view, and drives move_base through a list
 * of goal poses one after another. A press held over 100 ms shows a pose marker at the touch
 * point. Dragging turns the marker toward the finger, and lifting the finger in pose mode
 * publishes that pose with covariance on the initial-pose topic and tells the map-click listener.
 * navToPoseList draws a marker for every pose and sends the first as both a simple goal and an
 * action goal; the result subscriber then sends the next pose on each SUCCEEDED result and may
 * resend once after a failure status. index, count, poseStamped, moveBaseActionGoal, tryAgain and
 * cancelNav carry that progress between the caller and the subscriber callback. onStart creates
 * the publishers, so it must run before any navigation method or onShutdown.
 */
package com.ixtator.layer;

import actionlib_msgs.GoalID;
import actionlib_msgs.GoalStatus;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ixtator.bean.RobotPose;
import com.ixtator.listener.OnGoalStatusListener;
import com.ixtator.listener.OnMapClickListener;
import com.ixtator.shape.MarkerPoint;
import com.ixtator.shape.PixelSpacePoseShape;
import com.ixtator.utils.RobotGoalSaver;
import com.ixtator.utils.RobotPoseUtil;
import com.google.common.base.Preconditions;

import geometry_msgs.PoseStamped;
import geometry_msgs.PoseWithCovarianceStamped;

import java.util.ArrayList;
import java.util.List;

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

public class MultiGoalActionLayer extends DefaultLayer {

    private static final String TAG = MultiGoalActionLayer.class.getSimpleName();
    /**
     * True while the pose marker is shown. While it is set, touch events steer the marker instead
     * of starting a new one, and draw renders it.
     */
    private boolean visible = false;

    private Shape shape;
    private GestureDetector gestureDetector;
    /**
     * Marker transform in the camera's robot frame, used to draw the shape; fixedPose holds the
     * same touch point in the map frame and is the one that gets published.
     */
    private Transform pose;
    private Transform fixedPose;
    private ConnectedNode connectedNode;

    /**
     * Chooses what lifting the finger does: POSE_MODE publishes an initial pose, while GOAL_MODE
     * only hides the marker.
     */
    private int mode;
    private static final int POSE_MODE = 0;
    private static final int GOAL_MODE = 1;

    private String mapFrame = "map";
    private String robotFrame = "base_footprint";
    private String initialPoseTopic = "initialpose";
    private String simpleGoalTopic = "move_base_simple/goal";
    private String moveBaseGoalTopic = "move_base/goal";
    private boolean isInitPose = false;
    private Publisher<PoseWithCovarianceStamped> initialPosePublisher;
    private Publisher<PoseStamped> simpleGoalPosePublisher;
    private Publisher<MoveBaseActionGoal> moveBaseActionGoalPublisher;
    private  MoveBaseActionGoal moveBaseActionGoal;
    private Publisher<MoveBaseActionResult> moveBaseActionResultPublisher;
    private Subscriber<MoveBaseActionResult> moveBaseActionResultSubscriber;
    /**
     * count is the number of poses in the current list and index is the position of the next one
     * to send; index equals count once the last goal has been sent.
     */
    private int count = 0;
    private int index = 0;
    private PoseStamped poseStamped;
    private MoveBaseActionResult moveBaseActionResult;
    private boolean tryAgain = true;
    private String moveBaseResultTopic = "move_base/result";
    private MarkerPoint markerPoint;
    private List<MarkerPoint> markerPointList = new ArrayList<MarkerPoint>();

    private boolean cancelNav = false;
    private String cancelNavTopic = "move_base/cancel";
    private Publisher<GoalID> cancelNavigationPublisher;

    private List<RobotPose> robotPoseList;
    private RobotPose robotPose;
    private OnMapClickListener onMapClickListener;
    private boolean isMapClickListener;

    private OnGoalStatusListener onGoalStatusListener;
    private boolean isGoalStatusListener;

    private Context context;

    public void setOnMapClickListener(OnMapClickListener onMapClickListener) {
        // The flag is kept alongside the reference so callers test it instead of testing the
        // listener for null; passing null turns the callback off.
        this.isMapClickListener = onMapClickListener != null;
        this.onMapClickListener = onMapClickListener;
    }

    public void setOnGoalStatusListener(OnGoalStatusListener onGoalStatusListener){
        this.isGoalStatusListener = onGoalStatusListener != null;
        this.onGoalStatusListener = onGoalStatusListener;
    }


    public MultiGoalActionLayer(Context context) {
        this.context = context;
    }

    public void setInitPoseMode() {
        mode = POSE_MODE;
    }

    public void setGoalPoseMode() {
        mode = GOAL_MODE;
    }

    @Override
    public void draw(VisualizationView view, GL10 gl) {
        if (visible) {
            // visible is only set after pose has been assigned, so a null pose here means that
            // order was broken.
            Preconditions.checkNotNull(pose);
            shape.draw(view, gl);
        }

        // Goal markers are drawn whether or not the pose marker is visible.
        if (markerPointList == null || markerPointList.size() == 0)
            return;
        for (int i = 0; i < markerPointList.size(); i++) {
            markerPointList.get(i).draw(view, gl);
        }
    }

    /**
     * Gives the heading in radians from the second point toward the first; for example, pointer
     * (1, 1) and marker at (0, 0) give atan2(1, 1) = π/4, about 0.785.
     */
    private double angle(double x1, double y1, double x2, double y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return Math.atan2(dy, dx);
    }

    /**
     * Event times in ms of the latest press and release, compared to tell a held press from a tap.
     */
    private long downTime = 0, upTime = 0;

    @Override
    public boolean onTouchEvent(final VisualizationView view, MotionEvent event) {
        if (visible) {
            Preconditions.checkNotNull(pose);
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Keeps the marker's position and replaces only its rotation, so it turns to face
                // the finger while staying put.
                Vector3 translation = pose.apply(Vector3.zero());
                Vector3 pointerVector = view.getCamera().toCameraFrame((int) event.getX(), (int) event.getY());
                double angle = angle(pointerVector.getX(), pointerVector.getY(), translation.getX(), translation.getY());
                pose = Transform.translation(translation).multiply(Transform.zRotation(angle));
                shape.setTransform(pose);
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                switch (mode) {
                    case POSE_MODE:
                        // The heading is recomputed in the map frame from fixedPose, since that is
                        // the pose published; the camera is set back to robotFrame afterwards so
                        // drawing keeps its frame.
                        view.getCamera().setFrame(mapFrame);
                        Vector3 translation = fixedPose.apply(Vector3.zero());
                        Vector3 pointerVector = view.getCamera().toCameraFrame((int) event.getX(), (int) event.getY());
                        double angle = angle(pointerVector.getX(), pointerVector.getY(), translation.getX(), translation.getY());
                        fixedPose = Transform.translation(translation).multiply(Transform.zRotation(angle));
                        view.getCamera().setFrame(robotFrame);


                        // msg only carries the pose values; initMsg copies its pose and gets its
                        // own header frame set to the map frame.
                        PoseStamped msg = fixedPose.toPoseStampedMessage(GraphName.of(robotFrame),
                                connectedNode.getCurrentTime(), simpleGoalPosePublisher.newMessage());
                        PoseWithCovarianceStamped initMsg = initialPosePublisher.newMessage();
                        initMsg.getHeader().setFrameId(mapFrame);
                        initMsg.getPose().setPose(msg.getPose());
                        // Set covariance
                        double[] cov = initMsg.getPose().getCovariance();
                        // Covariance is the standard row-major 6x6 matrix over x, y, z and three
                        // rotations, so indices 0, 7 and 35 are the x, y and yaw variances; 0.25
                        // on x and y means a 0.5 standard deviation.
                        cov[0] = 0.25;
                        cov[7] = 0.25;
                        cov[35] = 0.06853891909122467;
                        initMsg.getPose().setCovariance(cov);
                        initialPosePublisher.publish(initMsg);
                        isInitPose = true;
                        if(isMapClickListener){
                            onMapClickListener.onClicked(false, RobotPoseUtil.getRobotPose(msg));
                        }
                        break;
                    // In goal mode, release does nothing except hide the marker below.
                    case GOAL_MODE:
                        break;
                }

                // Hiding the marker ends the gesture, so the next press goes to the timing switch
                // below.
                visible = false;
                return true;
            }

        }

        // A press held longer than 100 ms places the pose marker
        switch (event.getAction()) {
            // A DOWN event also lands here while the marker is visible, since the branch above
            // handles only MOVE and UP.
            case MotionEvent.ACTION_DOWN:
                downTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_UP:
                upTime = event.getEventTime();
                long atime = upTime - downTime;
                // For example, down at 1000 ms and up at 1150 ms give 150, which places the
                // marker; up at 1080 ms gives 80, and the tap is ignored.
                if (atime > 100) {
                    view.getCamera().setFrame(robotFrame);
                    // The touch point is converted twice: in robotFrame for the drawn shape and in
                    // mapFrame for fixedPose. The camera ends in robotFrame.
                    pose = Transform.translation(view.getCamera().toCameraFrame((int) event.getX(),
                            (int) event.getY()));

                    shape.setTransform(pose);
                    view.getCamera().setFrame(mapFrame);
                    fixedPose = Transform.translation(view.getCamera().toCameraFrame((int) event.getX(),
                            (int) event.getY()));
                    view.getCamera().setFrame(robotFrame);
                    visible = true;
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onStart(final VisualizationView view, final ConnectedNode connectedNode) {
        this.connectedNode = connectedNode;
        shape = new PixelSpacePoseShape();
        mode = POSE_MODE;

        initialPosePublisher = connectedNode.newPublisher(initialPoseTopic, PoseWithCovarianceStamped._TYPE);
        simpleGoalPosePublisher = connectedNode.newPublisher(simpleGoalTopic, PoseStamped._TYPE);
        moveBaseActionGoalPublisher = connectedNode.newPublisher(moveBaseGoalTopic, MoveBaseActionGoal._TYPE);
        cancelNavigationPublisher = connectedNode.newPublisher(cancelNavTopic, GoalID._TYPE);
        // GestureDetector builds a Handler on the thread that constructs it, so it is created
        // inside view.post to run on the view's thread.
        view.post(new Runnable() {
            @Override
            public void run() {
                gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(MotionEvent e) {
                        // A long press places the marker the same way as the timed press in
                        // onTouchEvent, and also calls jumpToFrame on the map frame.
                        pose = Transform.translation(view.getCamera().toCameraFrame((int) e.getX(),
                                (int) e.getY()));
                        shape.setTransform(pose);

                        // copy values required to keep pose fixed while orientation is selected
                        view.getCamera().setFrame(mapFrame);
                        view.getCamera().jumpToFrame(mapFrame);
                        fixedPose = Transform.translation(view.getCamera().toCameraFrame((int) e.getX(),
                                (int) e.getY()));
                        view.getCamera().setFrame(robotFrame);
                        visible = true;
                    }
                });
            }
        });


        moveBaseActionResultPublisher = connectedNode.newPublisher(moveBaseResultTopic, MoveBaseActionResult._TYPE);
        moveBaseActionResult = moveBaseActionResultPublisher.newMessage();
        moveBaseActionResultSubscriber = connectedNode.newSubscriber(moveBaseResultTopic, MoveBaseActionResult._TYPE);
        // Called for each result message; it reads and updates the navigation state set by
        // navToPoseList, cancelNavigation and continueNavigation.
        moveBaseActionResultSubscriber.addMessageListener(new MessageListener<MoveBaseActionResult>() {
            @Override
            public void onNewMessage(MoveBaseActionResult moveBaseActionResult) {
                // The listener hears every result status, including those after the last goal and
                // those ignored below.
                if (isGoalStatusListener)
                    onGoalStatusListener.onStatusResult(moveBaseActionResult.getStatus().getStatus());
                switch (moveBaseActionResult.getStatus().getStatus()) {
                    // Any of these seven statuses counts as a failure of the current goal.
                    case GoalStatus.PENDING:
                    case GoalStatus.ACTIVE:
                    case GoalStatus.ABORTED:
                    case GoalStatus.REJECTED:
                    case GoalStatus.PREEMPTING:
                    case GoalStatus.RECALLING:
                    case GoalStatus.LOST:
                        // After cancelNavigation, failures clear tryAgain instead of resending, so
                        // the cancelled goal is not sent again until continueNavigation or a new list.
                        if (cancelNav) {
                            tryAgain = false;
                            break;
                        }
                        System.out.println("Goal cannot reached has some error :" + moveBaseActionResult.getStatus().getStatus() + " try again!!!!");
                        // tryAgain allows one resend per goal, under a new goal id; it is set
                        // again only when a new goal is sent or navigation is continued.
                        if (tryAgain) {
                            // The retry reuses the same poseStamped and action goal, changing only
                            // the goal id's stamp and id.
                            simpleGoalPosePublisher.publish(poseStamped);
                            moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
                            // The id is a fixed prefix plus the current ROS time, so sends at
                            // different instants get distinct ids.
                            moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());
                            moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
                            tryAgain = false;
                        }
                        break;
                    case GoalStatus.SUCCEEDED:
                        // For example, with three poses, navToPoseList sends pose 0 and leaves
                        // index 1. Successes then send pose 1 and pose 2, leaving index 3, and a
                        // fourth success sends nothing.
                        if (index < count) {
                            // Each newly sent goal gets its own single retry.
                            tryAgain = true;
                            robotPose = robotPoseList.get(index);
                            poseStamped = simpleGoalPosePublisher.newMessage();
                            RobotPoseUtil.getPoseStamped(poseStamped, robotPose);
                            simpleGoalPosePublisher.publish(poseStamped);

                            moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
                            moveBaseActionGoal.setHeader(poseStamped.getHeader());
                            moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
                            moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());
                            moveBaseActionGoal.getGoal().setTargetPose(poseStamped);
                            moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
                            index++;
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onShutdown(VisualizationView view, Node node) {
        // onStart must have run first, since every handle closed here is created there.
        initialPosePublisher.shutdown();
        simpleGoalPosePublisher.shutdown();
        moveBaseActionGoalPublisher.shutdown();
        moveBaseActionResultPublisher.shutdown();
        moveBaseActionResultSubscriber.shutdown();
        cancelNavigationPublisher.shutdown();
    }

    /**
     * Needs at least one pose, since element 0 is read after the loop, and needs onStart to have
     * created the publishers.
     */
    public void navToPoseList(List<RobotPose> robotPoseList) {
        this.robotPoseList = robotPoseList;
        count = robotPoseList.size();
        for (int i = 0; i < count; i++) {
            // Markers are appended to the existing list, so a second call adds to those already
            // drawn.
            markerPoint = new MarkerPoint();

            robotPose = robotPoseList.get(i);
            poseStamped = simpleGoalPosePublisher.newMessage();
            RobotPoseUtil.getPoseStamped(poseStamped, robotPose);

            markerPoint.setTransform(Transform.fromPoseMessage(poseStamped.getPose()));
            markerPointList.add(markerPoint);
        }

        // The loop left robotPose and poseStamped on the last pose; they are reset to the first
        // pose, which is sent now.
        index = 0;
        robotPose = robotPoseList.get(0);
        poseStamped = simpleGoalPosePublisher.newMessage();
        RobotPoseUtil.getPoseStamped(poseStamped, robotPose);

        simpleGoalPosePublisher.publish(poseStamped);

        moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
        // The action goal reuses the pose's header and carries the pose as its target, and the
        // same pose also goes out on the simple goal topic.
        moveBaseActionGoal.setHeader(poseStamped.getHeader());
        moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
        moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());
        moveBaseActionGoal.getGoal().setTargetPose(poseStamped);
        moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
        // index now points at the pose that the next SUCCEEDED result will send.
        index++;
        // Clearing cancelNav and setting tryAgain lets this first goal be resent once after a
        // failure.
        cancelNav = false;
        tryAgain = true;
    }

    public void navToPoseList(){
        // Loads the saved pose list from RobotGoalSaver, using the context given at construction.
        navToPoseList(RobotGoalSaver.getPoses(context));
    }

    public void cancelNavigation() {
        if (moveBaseActionGoal != null) {
            // Cancels by the id of the last action goal sent; cancelNav then stops the result
            // listener from resending after the failure status that may follow.
            cancelNavigationPublisher.publish(moveBaseActionGoal.getGoalId());
            cancelNav = true;
        }
    }

    /**
     * Resends the last goal pose with a fresh goal id; before navToPoseList has run there is no
     * goal, and nothing is sent.
     */
    public void continueNavigation() {
        if (poseStamped == null) {
            return;
        }
        // index is left alone, so after this goal succeeds the list carries on from the next pose.
        cancelNav = false;
        tryAgain = true;
        simpleGoalPosePublisher.publish(poseStamped);

        moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
        moveBaseActionGoal.setHeader(poseStamped.getHeader());
        moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
        moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());
        moveBaseActionGoal.getGoal().setTargetPose(poseStamped);
        moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
    }

    /**
     * 获取当前MoveBase的Action
     * @return
     */
    public MoveBaseActionGoal getCurrentActionGoal(){
        // Null until navToPoseList has sent a goal.
        return moveBaseActionGoal;
    }

    /**
     * 获取当前任务点的位置
     * @return
     */
    public PoseStamped getCurrentPoseGoal(){
        // Throws NullPointerException if no goal has been sent yet, since moveBaseActionGoal is
        // still null.
        return moveBaseActionGoal.getGoal().getTargetPose();
    }
}
