/*
 * Provides an Android map layer for ROS that turns touch gestures into pose messages and drives
 * single-goal and multi-goal navigation through move_base topics. While no pose is shown, a press
 * held longer than 100 ms places a pose arrow, dragging turns it toward the finger, and releasing
 * publishes it as an initial pose estimate (POSE_MODE) or appends it as a route marker
 * (GOAL_MODE). Multi-goal routes live in markerArray, with count as the number of goals and index
 * as the number already dispatched; the move_base result listener sends the next goal on success
 * and resends or skips on failure, guided by the cancelNav and tryAgain flags. Many methods share
 * the scratch fields poseStamped and moveBaseActionGoal, and onStart must run first because it
 * creates every publisher and the result subscriber.
 */
package com.ixtator.layer;

import actionlib_msgs.GoalID;
import actionlib_msgs.GoalStatus;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ixtator.bean.FullRobotPose;
import com.ixtator.bean.MarkPath;
import com.ixtator.bean.MarkPose;
import com.ixtator.bean.RobotPose;
import com.ixtator.listener.OnGoalStatusListener;
import com.ixtator.listener.OnMapClickListener;
import com.ixtator.shape.MarkerPoint;
import com.ixtator.shape.PixelSpacePoseShape;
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
import org.ros.message.Time;
import org.ros.namespace.GraphName;
import org.ros.node.ConnectedNode;
import org.ros.node.Node;
import org.ros.node.topic.Publisher;
import org.ros.node.topic.Subscriber;
import org.ros.rosjava_geometry.Transform;
import org.ros.rosjava_geometry.Vector3;

import visualization_msgs.Marker;
import visualization_msgs.MarkerArray;

public class GoalPathLayer extends DefaultLayer {
    private final static String TAG = GoalPathLayer.class.getSimpleName();

    /**
     * Arrow drawn for the pose being placed; it is created in onStart and drawn only while visible
     * is true.
     */
    private Shape shape;
    /**
     * True from the moment a pose is placed until the release that publishes it; while true, touch
     * moves rotate the arrow instead of starting a new hold.
     */
    private boolean visible;
    /**
     * Transform of the placed arrow, read with the camera in the robot frame; its translation
     * stays fixed while a drag changes only its heading.
     */
    private Transform pose;

    /**
     * Same touch point as pose, but read with the camera switched to the map frame; the POSE_MODE
     * release builds the initial pose from it.
     */
    private Transform fixedPose;
    private GestureDetector gestureDetector;

    private ConnectedNode connectedNode;

    /**
     * Chooses what a release does, either POSE_MODE or GOAL_MODE; onStart resets it to POSE_MODE.
     */
    private int mode;
    private static final int POSE_MODE = 0;
    private static final int GOAL_MODE = 1;

    private String mapFrame;
    private String robotFrame;

    private String initialPoseTopic;
    private String simpleGoalTopic;
    private String moveBaseGoalTopic;

    /**
     * Set by a POSE_MODE release or by setInitRobotPose; GOAL_MODE releases add nothing until it
     * is true.
     */
    private boolean isInitPose = false;
    private Publisher<PoseWithCovarianceStamped> initialPosePublisher;
    private Publisher<PoseStamped> simpleGoalPosePublisher;

    private Publisher<MoveBaseActionGoal> moveBaseActionGoalPublisher;
    /**
     * Last goal sent to move_base, replaced on every dispatch; the cancel methods use its goal id
     * and the getters read its target pose.
     */
    private MoveBaseActionGoal moveBaseActionGoal;

    private Publisher<MarkerArray> markerArrayPublisher;
    private Publisher<Marker> markerPublisher;
    private Publisher<MoveBaseActionResult> moveBaseActionResultPublisher;
    private Subscriber<MoveBaseActionResult> moveBaseActionResultSubscriber;

    private Marker marker;
    /**
     * Route goals in dispatch order; markers[i] is the (i+1)-th goal, and the result listener
     * reads positions and orientations from it by index.
     */
    private MarkerArray markerArray;
    /**
     * Number of goals in the route; the success branch keeps dispatching while index is below it.
     */
    private int count = 0;
    /**
     * Number of route goals already dispatched, so markers[index - 1] is the current goal and
     * markers[index] the next one.
     */
    private int index = 0;
    /**
     * Set once a success arrives with index equal to count; it only suppresses the "start to go to
     * another goal" log line.
     */
    private boolean addMorePoint = false;

    private PoseStamped poseStamped;
    private MoveBaseActionResult moveBaseActionResult;
    /**
     * Allows a failed route goal to be resent once; each success and each call to
     * continueAutoNavigation or a route start sets it back to true.
     */
    private boolean tryAgain = true;
    /**
     * Chooses whether move_base results advance a route; the single-goal methods clear it and the
     * route methods set it.
     */
    private boolean isMultiPoint = false;

    private String markerArrayTopic;
    private String markerTopic;
    private String moveBaseResultTopic;

    // add marker pose
    private MarkerPoint markerPoint;

    /**
     * Marker shapes drawn on every frame, kept apart from markerArray so that drawing does not
     * depend on what has been published.
     */
    private List<MarkerPoint> markerPointList = new ArrayList<>();

    /**
     * Set by the route cancel methods so that the result produced by the cancel is not treated as
     * a failure to retry.
     */
    private boolean cancelNav = false;

    private String cancelNavTopic;
    private Publisher<GoalID> cancelNavigationPublisher;

    private OnMapClickListener onMapClickListener;
    /**
     * Mirrors whether onMapClickListener is non-null, so release handling can test a flag before
     * calling back.
     */
    private boolean isMapClickListener;
    private OnGoalStatusListener onGoalStatusListener;
    private boolean isGoalStatusListener;

    public void setOnMapClickListener(OnMapClickListener onMapClickListener) {
        // Passing null turns the callback off.
        this.isMapClickListener = onMapClickListener != null;
        this.onMapClickListener = onMapClickListener;
    }

    public void setOnGoalStatusListener(OnGoalStatusListener onGoalStatusListener) {
        this.isGoalStatusListener = onGoalStatusListener != null;
        this.onGoalStatusListener = onGoalStatusListener;
    }

    /**
     * Sets the default frame names and topic names. Publishers are not created until onStart, so
     * the topic fields must be changed before that to take effect.
     */
    public GoalPathLayer() {
        this.isGoalStatusListener = false;
        this.isMapClickListener = false;
        visible = false;
        mapFrame = "map";
        robotFrame = "base_footprint";
        initialPoseTopic = "initialpose";
        simpleGoalTopic = "move_base_simple/goal";
        moveBaseGoalTopic = "move_base/goal";
        moveBaseResultTopic = "move_base/result";
        cancelNavTopic = "move_base/cancel";

        markerTopic = "path_point";
        markerArrayTopic = "path_points";
    }

    public void setInitPoseMode() {
        mode = POSE_MODE;
    }

    public void setGoalPoseMode() {
        mode = GOAL_MODE;
    }

    @Override
    public void draw(VisualizationView view, GL10 gl) {
        // Preconditions fails fast if visible was set without a pose ever being placed.
        if (visible) {
            Preconditions.checkNotNull(pose);
            shape.draw(view, gl);
        }
        // Marker points are drawn even while no pose is being placed, so route goals stay on
        // screen.
        if(markerPointList==null||markerPointList.size()==0){
            return;
        }
        else{
            for(int i=0;i<markerPointList.size();i++){
                markerPointList.get(i).draw(view,gl);
            }
        }
    }

    /**
     * Returns the heading of the vector from (x2, y2) to (x1, y1) in radians. For a pointer at (1,
     * 1) and a pose at (0, 0), atan2(1, 1) gives π/4, which is a 45-degree heading.
     */
    private double angle(double x1, double y1, double x2,
                         double y2) {
        double deltaX = x1 - x2;
        double deltaY = y1 - y2;
        return Math.atan2(deltaY, deltaX);
    }

    private long downTime = 0;
    private long upTime = 0;

    @Override
    public boolean onTouchEvent(VisualizationView view, MotionEvent event) {
        if (visible) {
            Preconditions.checkNotNull(pose);
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Applying the transform to the origin extracts only its translation, so the arrow
                // keeps its place and takes its heading from the finger.
                Vector3 poseVector = this.pose.apply(Vector3.zero());
                Vector3 pointerVector = view.getCamera().toCameraFrame((int) event.getX(),
                        (int) event.getY());

                double angle = angle(pointerVector.getX(), pointerVector.getY(), poseVector.getX(),
                        poseVector.getY());
                pose = Transform.translation(poseVector).multiply(Transform.zRotation(angle));
                shape.setTransform(pose);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP){
                // Reassigned in both branches; the local variable hides the field of the same
                // name, so the route state is not touched here.
                PoseStamped poseStamped;
                switch (mode) {
                    case POSE_MODE:
                        // camera frame to "map"
                        view.getCamera().setFrame(mapFrame);

                        Vector3 poseVectorFromFrame = fixedPose.apply(Vector3.zero());
                        Vector3 pointerVectorFromFrame = view.getCamera().toCameraFrame((int) event.getX(),
                                (int) event.getY());

                        double angle = angle(pointerVectorFromFrame.getX(), pointerVectorFromFrame.getY(), poseVectorFromFrame.getX(),
                                poseVectorFromFrame.getY());

                        fixedPose = Transform.translation(poseVectorFromFrame).multiply(Transform.zRotation(angle));

                        // camera frame back to the robot frame
                        view.getCamera().setFrame(robotFrame);

                        // Only the pose part of this message is used below; the initial pose takes
                        // its own header frame from mapFrame.
                        poseStamped = fixedPose.toPoseStampedMessage(GraphName.of(robotFrame),
                                connectedNode.getCurrentTime(), simpleGoalPosePublisher.newMessage());

                        PoseWithCovarianceStamped initialpose = initialPosePublisher.newMessage();

                        initialpose.getHeader().setFrameId(mapFrame);

                        initialpose.getPose().setPose(poseStamped.getPose());

                        // The covariance is the 6x6 row-major matrix of the ROS pose message:
                        // index 0 is the x variance, 7 the y variance and 35 the yaw variance; 0.5
                        // * 0.5 gives 0.25 for x and y.
                        double[] covariance = initialpose.getPose().getCovariance();
                        covariance[0] = 0.5 * 0.5;
                        covariance[7] = 0.5 * 0.5;
                        covariance[35] = 0.06853891909122467;

                        initialpose.getPose().setCovariance(covariance);

                        initialPosePublisher.publish(initialpose);

                        // Unlocks GOAL_MODE releases.
                        isInitPose = true;

                        //callback
                        if(isMapClickListener){
                            onMapClickListener.onClicked(false, RobotPoseUtil.getRobotPose(poseStamped));
                        }

                        break;
                    case GOAL_MODE:
                        // Before an initial pose exists, a GOAL_MODE release only hides the arrow.
                        if (isInitPose) {
                            poseStamped = pose.toPoseStampedMessage(GraphName.of(mapFrame),
                                    connectedNode.getCurrentTime(), simpleGoalPosePublisher.newMessage());
                            // addMarker only appends and publishes the marker; it sends no goal.
                            // While a route runs, a later move_base result dispatches it once
                            // index reaches it.
                            addMarker(poseStamped);
                            //callback
                            if(isMapClickListener){
                                onMapClickListener.onClicked(true, RobotPoseUtil.getRobotPose(poseStamped));
                            }
                        }
                        break;
                }

                // Returning here keeps the timing switch below from seeing this same release and
                // placing a new arrow at once.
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
                // Hold length in milliseconds. A down at 1000 and an up at 1250 give 250, which is
                // over 100 and places an arrow; a 60 ms tap places nothing.
                long atime = upTime - downTime;
                if (atime > 100) {
                    // pose is taken in the robot frame, as the drag reads the pointer, and fixedPose
                    // in the map frame before the camera returns to the robot frame.
                    view.getCamera().setFrame(robotFrame);

                    pose = Transform.translation(view.getCamera().toCameraFrame((int) event.getX(), (int) event.getY()));

                    shape.setTransform(pose);

                    view.getCamera().setFrame(mapFrame);
                    fixedPose = Transform.translation(view.getCamera().toCameraFrame((int) event.getX(), (int) event.getY()));
                    view.getCamera().setFrame(robotFrame);

                    visible = true;
                }
                break;
        }
        // Every event is consumed, so layers underneath never receive touches.
        return true;
    }

    @Override
    public void onStart(VisualizationView view, ConnectedNode connectedNode) {
        this.connectedNode = connectedNode;
        // A fresh shape on each start; draw and onTouchEvent rely on it being non-null.
        this.shape = new PixelSpacePoseShape();

        //set default mode is ready for init pose
        mode = POSE_MODE;

        //set pose publisher
        initialPosePublisher = connectedNode.newPublisher(initialPoseTopic,
                "geometry_msgs/PoseWithCovarianceStamped");

        //set goal publisher
        simpleGoalPosePublisher = connectedNode.newPublisher(simpleGoalTopic,
                "geometry_msgs/PoseStamped");

        //set move_base_goal publisher
        moveBaseActionGoalPublisher = connectedNode.newPublisher(moveBaseGoalTopic,
                "move_base_msgs/MoveBaseActionGoal");

        //set cancel navigation publisher
        cancelNavigationPublisher = connectedNode.newPublisher(cancelNavTopic,
                "actionlib_msgs/GoalID");

        // view.post builds the GestureDetector on the view's UI thread, because the detector needs
        // that thread's looper.
        view.post(new Runnable() {
            @Override
            public void run() {
                gestureDetector = new GestureDetector(view.getContext(),
                        new GestureDetector.SimpleOnGestureListener() {
                            public void onLongPress(MotionEvent e) {
                                // The long press reads the pointer in the camera's current frame,
                                // then switches to the map frame for fixedPose and back to the
                                // robot frame, matching the order used by the timed hold.
                                pose = Transform.translation(view.getCamera().toCameraFrame((int) e.getX(), (int) e.getY()));
                                shape.setTransform(pose);

                                view.getCamera().setFrame(mapFrame);
                                view.getCamera().jumpToFrame(mapFrame);

                                fixedPose = Transform.translation(view.getCamera().toCameraFrame((int) e.getX(), (int) e.getY()));

                                view.getCamera().setFrame(robotFrame);

                                visible = true;
                            }
                        });
            }
        });

        markerArrayPublisher = connectedNode.newPublisher(markerArrayTopic, "visualization_msgs/MarkerArray");
        // Empty starting messages so that addMarker and the clear methods have an array and a
        // marker to work on before any route starts.
        markerArray = markerArrayPublisher.newMessage();
        markerPublisher = connectedNode.newPublisher(markerTopic, "visualization_msgs/Marker");
        marker = markerPublisher.newMessage();
        moveBaseActionResultPublisher = connectedNode.newPublisher(moveBaseResultTopic, "move_base_msgs/MoveBaseActionResult");
        moveBaseActionResult = moveBaseActionResultPublisher.newMessage();
        // The subscriber listens on the same result topic that the publisher above writes to.
        moveBaseActionResultSubscriber = connectedNode.newSubscriber(moveBaseResultTopic, "move_base_msgs/MoveBaseActionResult");
        moveBaseActionResultSubscriber.addMessageListener(new MessageListener<MoveBaseActionResult>() {

            @Override
            public void onNewMessage(MoveBaseActionResult moveBaseActionResult) {
                //0:PENDING
                //1:ACTIVE
                //2:PREEMPTED
                //3:SUCCEEDED
                //4:ABORTED
                //5:REJECTED
                //6:PREEMPTING
                //7:RECALLING
                //8:RECALLED
                //9:LOST

                // callback
                byte code  = moveBaseActionResult.getStatus().getStatus();
                if(isGoalStatusListener){
                    // The listener receives every status code, including those of single goals and
                    // of cancels.
                    onGoalStatusListener.onStatusResult(code);
                }

                // PREEMPTED and RECALLED results match no case below and change nothing.
                if (isMultiPoint) {
                    // multi point goals
                    switch (moveBaseActionResult.getStatus().getStatus()) {
                        case GoalStatus.ACTIVE:
                        case GoalStatus.PREEMPTING:
                        case GoalStatus.PENDING:
                        case GoalStatus.ABORTED:
                        case GoalStatus.REJECTED:
                        case GoalStatus.RECALLING:
                        case GoalStatus.LOST:
                            // A cancel from one of the cancel methods also produces a result.
                            // cancelNav keeps that result from resending a goal. Clearing tryAgain
                            // means the first failure after a continue skips ahead unless
                            // continueAutoNavigation or a new route resets it.
                            if (!cancelNav) {
                                System.out.println("Goal cannot reached has some error :" + moveBaseActionResult.getStatus().getStatus() + " try again!!!!");
                                // A failing goal is resent once. The next failure skips to the
                                // following goal. With count 3 and index 2, the first abort
                                // resends markers[1], and the second abort sends markers[2] and
                                // sets index to 3. With index 0 (the route was cleared) there is
                                // no goal to resend, so markers[0] is sent if one was added since.
                                if (tryAgain && index > 0) {
                                    poseStamped = simpleGoalPosePublisher.newMessage();
                                    poseStamped.getHeader().setFrameId("/map");
                                    poseStamped.getHeader().setStamp(connectedNode.getCurrentTime());
                                    poseStamped.getPose().setPosition(markerArray.getMarkers().get(index - 1).getPose().getPosition());
                                    poseStamped.getPose().setOrientation(markerArray.getMarkers().get(index - 1).getPose().getOrientation());
                                    simpleGoalPosePublisher.publish(poseStamped);

                                    moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
                                    moveBaseActionGoal.setHeader(poseStamped.getHeader());
                                    moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
                                    // Appending the current time string gives each dispatch a
                                    // distinct goal id, so a cancel targets only the latest goal.
                                    moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());
                                    moveBaseActionGoal.getGoal().setTargetPose(poseStamped);

                                    moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
                                    tryAgain = false;
                                } else {
                                    if (index < markerArray.getMarkers().size()) {
                                        poseStamped = simpleGoalPosePublisher.newMessage();
                                        poseStamped.getHeader().setFrameId("/map");
                                        // This stamp is a default Time rather than the node clock
                                        // used by the other dispatches.
                                        poseStamped.getHeader().setStamp(new Time());
                                        poseStamped.getPose().setPosition(markerArray.getMarkers().get(index).getPose().getPosition());
                                        poseStamped.getPose().setOrientation(markerArray.getMarkers().get(index).getPose().getOrientation());
                                        simpleGoalPosePublisher.publish(poseStamped);

                                        moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
                                        moveBaseActionGoal.setHeader(poseStamped.getHeader());
                                        moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
                                        moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());
                                        moveBaseActionGoal.getGoal().setTargetPose(poseStamped);

                                        moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
                                        index = index + 1;
                                    }
                                }
                            }else{
                                tryAgain = false;
                            }
                            break;
                        case GoalStatus.SUCCEEDED:
                            // Each new goal gets its own single resend on failure.
                            tryAgain = true;
                            // With count 3 and index 1 after the route starts, the first success
                            // sends markers[1] and sets index to 2, the second success sends
                            // markers[2] and sets index to 3, and the third success only sets
                            // addMorePoint.
                            if (index < count) {
                                if (!addMorePoint) {
                                    System.out.println("start to go to another goal ....");
                                }
                                poseStamped = simpleGoalPosePublisher.newMessage();
                                poseStamped.getHeader().setFrameId("/map");
                                poseStamped.getHeader().setStamp(connectedNode.getCurrentTime());
                                poseStamped.getPose().setPosition(markerArray.getMarkers().get(index).getPose().getPosition());
                                poseStamped.getPose().setOrientation(markerArray.getMarkers().get(index).getPose().getOrientation());
                                simpleGoalPosePublisher.publish(poseStamped);

                                moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
                                moveBaseActionGoal.setHeader(poseStamped.getHeader());
                                moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
                                moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());
                                moveBaseActionGoal.getGoal().setTargetPose(poseStamped);

                                moveBaseActionGoalPublisher.publish(moveBaseActionGoal);

                                index = index + 1;
                            } else {
                                if (index == count) {
                                    addMorePoint = true;
                                }
                            }
                            break;
                    }

                }
            }

        });
    }


    /**
     * Appends a touch-placed goal to the route and republishes the whole array. The label is count
     * before the increment, so the first touched goal shows "0", while route goals built by
     * getMarkerAndShowMarker start at "1".
     */
    private void addMarker(PoseStamped poseStamped) {
        marker = markerPublisher.newMessage();
        marker.getHeader().setFrameId("/map");
        marker.setType(Marker.TEXT_VIEW_FACING);
        marker.setAction(Marker.ADD);

        marker.getScale().setX(1);
        marker.getScale().setY(1);
        marker.getScale().setZ(1);

        marker.getColor().setA(1.0f);
        marker.getColor().setR(1.0f);
        marker.getColor().setG(0.0f);
        marker.getColor().setB(0.0f);

        marker.getPose().setOrientation(poseStamped.getPose().getOrientation());
        marker.getPose().setPosition(poseStamped.getPose().getPosition());

        marker.setText("" + count);

        // The id equals the array position, so ids run 0, 1, 2 in insertion order.
        marker.setId(markerArray.getMarkers().size());

        markerArray.getMarkers().add(marker);
        markerArrayPublisher.publish(markerArray);

        count++;
        System.out.println("add a path goal point");

        markerPoint = new MarkerPoint();
        // A matching shape is added so that draw shows the goal on the map.
        markerPoint.setTransform(Transform.fromPoseMessage(poseStamped.getPose()));
        markerPointList.add(markerPoint);
    }

    @Override
    public void onShutdown(VisualizationView v, Node node) {
        initialPosePublisher.shutdown();
        simpleGoalPosePublisher.shutdown();
        moveBaseActionGoalPublisher.shutdown();
        moveBaseActionResultPublisher.shutdown();
        moveBaseActionResultSubscriber.shutdown();
        markerArrayPublisher.shutdown();
        markerPublisher.shutdown();
        cancelNavigationPublisher.shutdown();
    }

    /**
     * Publishes a known robot pose as the initial estimate, with the same covariance as a
     * POSE_MODE release, and unlocks GOAL_MODE releases. It overwrites the shared poseStamped
     * field.
     */
    public void setInitRobotPose(final RobotPose pose) {

        PoseWithCovarianceStamped initialPose = initialPosePublisher.newMessage();

        poseStamped = simpleGoalPosePublisher.newMessage();

        RobotPoseUtil.getPoseStamped(poseStamped, pose);

        initialPose.getHeader().setFrameId(mapFrame);

        initialPose.getPose().setPose(poseStamped.getPose());

        double[] covariance = initialPose.getPose().getCovariance();
        covariance[0] = 0.5 * 0.5;
        covariance[7] = 0.5 * 0.5;
        covariance[35] = 0.06853891909122467;

        initialPose.getPose().setCovariance(covariance);
        initialPosePublisher.publish(initialPose);

        isInitPose = true;
        Log.e(TAG, "-----setInitRobotPose()-----");
    }

    /**
     * With no goal ever sent this does nothing; otherwise it cancels the latest goal and sets
     * cancelNav, so the cancel's own result is not retried.
     */
    public void cancelAutoNavigation() {
        if (moveBaseActionGoal != null) {
            cancelNavigationPublisher.publish(moveBaseActionGoal.getGoalId());
            cancelNav = true;
        }
    }

    /**
     * Resends markers[index - 1], the goal that was current when cancelled. While a route has
     * dispatched no goal (index 0) nothing is sent.
     */
    public void continueAutoNavigation() {
        if (index == 0) {
            return;
        }
        // Clearing cancelNav lets failures trigger resends again, and restoring tryAgain gives the
        // resumed goal its one resend.
        cancelNav = false;
        tryAgain = true;
        poseStamped = simpleGoalPosePublisher.newMessage();
        poseStamped.getHeader().setFrameId("/map");
        poseStamped.getHeader().setStamp(connectedNode.getCurrentTime());
        poseStamped.getPose().setPosition(markerArray.getMarkers().get(index - 1).getPose().getPosition());
        poseStamped.getPose().setOrientation(markerArray.getMarkers().get(index - 1).getPose().getOrientation());
        simpleGoalPosePublisher.publish(poseStamped);

        moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
        moveBaseActionGoal.setHeader(poseStamped.getHeader());
        moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
        moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());
        moveBaseActionGoal.getGoal().setTargetPose(poseStamped);

        moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
    }

    /**
     * Returns null until the first goal has been published.
     */
    public MoveBaseActionGoal getCurrentActionGoal() {
        return moveBaseActionGoal;
    }

    /**
     * Requires that a goal has been published, because moveBaseActionGoal is dereferenced
     * directly.
     */
    public PoseStamped getCurrentPoseGoal() {
        return moveBaseActionGoal.getGoal().getTargetPose();
    }

    /**
     * Copies the position and quaternion of the last sent goal's target into a new RobotPose; it
     * reflects the goal, not a measured robot pose.
     */
    public RobotPose getCurrentPose() {
        RobotPose pose = new RobotPose();
        pose.setPointX(moveBaseActionGoal.getGoal().getTargetPose().getPose().getPosition().getX());
        pose.setPointY(moveBaseActionGoal.getGoal().getTargetPose().getPose().getPosition().getY());
        pose.setPointZ(moveBaseActionGoal.getGoal().getTargetPose().getPose().getPosition().getZ());
        pose.setQuaternionX(moveBaseActionGoal.getGoal().getTargetPose().getPose().getOrientation().getX());
        pose.setQuaternionY(moveBaseActionGoal.getGoal().getTargetPose().getPose().getOrientation().getY());
        pose.setQuaternionZ(moveBaseActionGoal.getGoal().getTargetPose().getPose().getOrientation().getZ());
        pose.setQuaternionW(moveBaseActionGoal.getGoal().getTargetPose().getPose().getOrientation().getW());

        return pose;
    }

    /**
     * 清所有位姿点
     */
    private void clearAllMarkerPoints(){
        // Affects drawing only; markerArray and the route counters are left as they are.
        if(markerPointList!=null && markerPointList.size()!=0){
            markerPointList.clear();
        }
        if(markerPoint!=null){
            markerPoint = null;
        }
    }

    /**
     * 清最后一个位姿点
     */
    private void clearLastMarkerPoint(){
        if(markerPointList==null || markerPointList.size()==0){
            return;
        }else{
            // Removes the newest drawn point; an empty list is left unchanged.
            markerPointList.remove(markerPointList.size()-1);
        }
    }

    /**
     * 清所有的导航点
     */
    private void clearGoals(){
        // The array object is kept and emptied but not republished, so subscribers of the marker
        // topic keep the last array they received.
        if(markerArray != null && markerArray.getMarkers().size()!=0){
            markerArray.getMarkers().clear();
        }
        if(marker!=null){
            marker = null;
        }
        // With index and count at zero, a success result no longer dispatches anything, because
        // index < count is false.
        this.index = 0;
        this.count = 0;
    }

    /**
     * 清最后一个导航点
     */
    private void clearLastGoalPose(){
        // count drops only when a marker is there to remove, and the array's last marker goes.
        if(markerArray == null || markerArray.getMarkers().size()==0){
            return;
        }else{
            this.count --;
            markerArray.getMarkers().remove(markerArray.getMarkers().size() - 1);
        }
    }

    /**
     * 清所有的标记点
     */
    public void clearAllMarkerGoals(){
        // Both route goals and drawn points are cleared together, so the map and the route stay in
        // step.
        clearGoals();
        clearAllMarkerPoints();
    }

    /**
     * 清最后一个标记点
     */
    public void clearLastMarkerGoal(){
        // Removes the newest goal and the newest drawn point as a pair.
        clearLastGoalPose();
        clearLastMarkerPoint();
    }

    /**
     * Every dispatch goes to both the simple goal topic and the action goal topic, and stores the
     * action goal so the cancel methods can target it.
     */
    private void publishGoalPose(PoseStamped poseStamped){
        simpleGoalPosePublisher.publish(poseStamped);

        moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
        moveBaseActionGoal.setHeader(poseStamped.getHeader());
        moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
        moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());
        moveBaseActionGoal.getGoal().setTargetPose(poseStamped);

        moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
    }

    /**
     * Replaces all drawn points with this single one, so a single-goal command hides any route
     * that was shown before.
     */
    private void showMarkPoint(PoseStamped poseStamped){
        markerPoint = new MarkerPoint();
        markerPoint.setTransform(Transform.fromPoseMessage(poseStamped.getPose()));
        markerPointList.clear();
        markerPointList.add(markerPoint);
    }

    /**
     * one goal  poses and publish
     */
    public void navToGoalPose(RobotPose pose){
        // Clearing isMultiPoint makes the result listener only forward statuses, leaving
        // markerArray, index and count as they were.
        isMultiPoint = false;
        newPoseStamped(pose);

        publishGoalPose(poseStamped);

        showMarkPoint(poseStamped);
    }

    /**
     * cancel
     */
    public void cancelNavToGoalPose(){
        // Leaves cancelNav unchanged; while isMultiPoint is false the result listener does not act
        // on the cancel's result.
        if (moveBaseActionGoal != null) {
            cancelNavigationPublisher.publish(moveBaseActionGoal.getGoalId());
        }
    }

    /**
     * continue
     */
    public void continueNavToGoalPose(RobotPose pose){
        // Sends the pose again as a new goal with a fresh goal id.
        navToGoalPose(pose);
    }

    /**
     * one goal  poses and publish
     */
    public void navToFullGoalPose(FullRobotPose pose){
        // Same flow as navToGoalPose, with the pose read from a FullRobotPose.
        isMultiPoint = false;
        newPoseStamped(pose);

        publishGoalPose(poseStamped);

        showMarkPoint(poseStamped);
    }

    /**
     * cancel
     */
    public void cancelNavToFullGoalPose(){
        if (moveBaseActionGoal != null) {
            cancelNavigationPublisher.publish(moveBaseActionGoal.getGoalId());
        }
    }

    /**
     * continue
     */
    public void continueNavToGoalPose(FullRobotPose pose){
        // Sends the pose again through navToFullGoalPose with a fresh goal id.
        navToFullGoalPose(pose);
    }

    /**
     * one goal  poses and publish
     */
    public void navToMarkPose(final MarkPose pose){
        // Same flow as navToGoalPose, with the pose taken from the MarkPose's robot pose.
        isMultiPoint = false;
        newPoseStamped(pose);

        publishGoalPose(poseStamped);

        showMarkPoint(poseStamped);

        // count becomes 1 while index and markerArray keep their values.
        count = 1;
    }

    /**
     * cancel
     */
    public void cancelNavToMarkPose(){
        if (moveBaseActionGoal != null) {
            cancelNavigationPublisher.publish(moveBaseActionGoal.getGoalId());
        }
    }

    /**
     * continue
     */
    public void continueNavToMarkPose(final MarkPose pose){
        navToMarkPose(pose);
    }

    /**
     * Builds route marker i with the 1-based label i+1, appends it to markerArray and adds a drawn
     * point. It neither publishes the array nor changes count; callers set count themselves.
     */
    private void getMarkerAndShowMarker(PoseStamped poseStamped,int i){
        marker = markerPublisher.newMessage();
        marker.getHeader().setFrameId("/map");
        marker.setType(Marker.TEXT_VIEW_FACING);
        marker.setAction(Marker.ADD);

        marker.getScale().setX(1);
        marker.getScale().setY(1);
        marker.getScale().setZ(1);

        marker.getColor().setA(1.0f);
        marker.getColor().setR(1.0f);
        marker.getColor().setG(0.0f);
        marker.getColor().setB(0.0f);

        marker.getPose().setOrientation(poseStamped.getPose().getOrientation());
        marker.getPose().setPosition(poseStamped.getPose().getPosition());

        marker.setText(""+(i+1));

        marker.setId(markerArray.getMarkers().size());
        markerArray.getMarkers().add(marker);

        markerPoint = new MarkerPoint();
        markerPoint.setTransform(Transform.fromPoseMessage(poseStamped.getPose()));
        markerPointList.add(markerPoint);
    }

    /**
     * Fills the shared poseStamped field in the "/map" frame, stamped with the node clock; each
     * call replaces the previous message, so callers must use it before the next call.
     */
    private void newPoseStamped(RobotPose pose){
        poseStamped = simpleGoalPosePublisher.newMessage();
        poseStamped.getHeader().setFrameId("/map");
        poseStamped.getHeader().setStamp(connectedNode.getCurrentTime());
        poseStamped.getPose().getPosition().setX(pose.getPointX());
        poseStamped.getPose().getPosition().setY(pose.getPointY());
        poseStamped.getPose().getPosition().setZ(pose.getPointZ());

        poseStamped.getPose().getOrientation().setX(pose.getQuaternionX());
        poseStamped.getPose().getOrientation().setY(pose.getQuaternionY());
        poseStamped.getPose().getOrientation().setZ(pose.getQuaternionZ());
        poseStamped.getPose().getOrientation().setW(pose.getQuaternionW());
    }

    /**
     * Goal  poses and publish
     */
    public void navToGoalPoses(List<RobotPose> goalPoseList){
        // Resets the cancel and retry flags so that the new route starts clean; markerArray is
        // replaced rather than cleared.
        isMultiPoint = true;
        cancelNav = false;
        tryAgain = true;
        if(markerPointList!=null){
            markerPointList.clear();
        }

        count = goalPoseList.size();
        markerArray = markerArrayPublisher.newMessage();

        // Builds all the markers up front but publishes only the first goal, with index 1. For a
        // list of three, goals 1 and 2 are sent later by the result listener. An empty list
        // publishes nothing.
        for(int i=0;i<goalPoseList.size();i++){
            newPoseStamped(goalPoseList.get(i));
            getMarkerAndShowMarker(poseStamped,i);
            if(i==0){
                index = 1;
                publishGoalPose(poseStamped);
            }
        }
    }

    /**
     * cancel
     */
    public void cancelNavToGoalPoses(){
        // Same behavior as cancelAutoNavigation; setting cancelNav keeps the route from resending
        // the cancelled goal.
        if (moveBaseActionGoal != null) {
            cancelNavigationPublisher.publish(moveBaseActionGoal.getGoalId());
            cancelNav = true;
        }
    }

    /**
     * continue
     */
    public void continueNavToGoalPoses(){
        // Resends markers[index - 1] and re-arms the retry flags; it does nothing before a route
        // has dispatched a goal.
        continueAutoNavigation();
    }

    /**
     * Same as the RobotPose overload, with the fields read from a FullRobotPose.
     */
    private void newPoseStamped(FullRobotPose pose){
        poseStamped = simpleGoalPosePublisher.newMessage();
        poseStamped.getHeader().setFrameId("/map");
        poseStamped.getHeader().setStamp(connectedNode.getCurrentTime());
        poseStamped.getPose().getPosition().setX(pose.getPointX());
        poseStamped.getPose().getPosition().setY(pose.getPointY());
        poseStamped.getPose().getPosition().setZ(pose.getPointZ());

        poseStamped.getPose().getOrientation().setX(pose.getQuaternionX());
        poseStamped.getPose().getOrientation().setY(pose.getQuaternionY());
        poseStamped.getPose().getOrientation().setZ(pose.getQuaternionZ());
        poseStamped.getPose().getOrientation().setW(pose.getQuaternionW());
    }

    /**
     * Goal  poses and publish
     */
    public void navToFullGoalPoses(List<FullRobotPose> goalPoseList){
        // Same route setup as navToGoalPoses, with poses read from FullRobotPose.
        isMultiPoint = true;
        cancelNav = false;
        tryAgain = true;
        markerPointList.clear();
        count = goalPoseList.size();
        markerArray = markerArrayPublisher.newMessage();

        for(int i=0;i<goalPoseList.size();i++){
            newPoseStamped(goalPoseList.get(i));
            getMarkerAndShowMarker(poseStamped,i);
            if(i==0){
                index = 1;
                publishGoalPose(poseStamped);
            }
        }
    }

    /**
     * cancel
     */
    public void cancelNavToFullGoalPoses(){
        // Sets cancelNav so that the resulting result does not trigger a resend.
        if (moveBaseActionGoal != null) {
            cancelNavigationPublisher.publish(moveBaseActionGoal.getGoalId());
            cancelNav = true;
        }
    }

    /**
     * continue
     */
    public void continueNavToFullGoalPoses(){
        continueAutoNavigation();
    }

    /**
     * Reads position and quaternion from the MarkPose's nested robot pose into the shared
     * poseStamped.
     */
    private void newPoseStamped(MarkPose pose){
        poseStamped = simpleGoalPosePublisher.newMessage();
        poseStamped.getHeader().setFrameId("/map");
        poseStamped.getHeader().setStamp(connectedNode.getCurrentTime());
        poseStamped.getPose().getPosition().setX(pose.getRobotPose().getPointX());
        poseStamped.getPose().getPosition().setY(pose.getRobotPose().getPointY());
        poseStamped.getPose().getPosition().setZ(pose.getRobotPose().getPointZ());

        poseStamped.getPose().getOrientation().setX(pose.getRobotPose().getQuaternionX());
        poseStamped.getPose().getOrientation().setY(pose.getRobotPose().getQuaternionY());
        poseStamped.getPose().getOrientation().setZ(pose.getRobotPose().getQuaternionZ());
        poseStamped.getPose().getOrientation().setW(pose.getRobotPose().getQuaternionW());
    }

    /**
     * Goal  poses and publish
     */
    public void navToMarkPoses(List<MarkPose> goalPoseList){
        // Same route setup as navToGoalPoses, with poses taken from each MarkPose's robot pose.
        isMultiPoint = true;
        cancelNav = false;
        tryAgain = true;
        markerPointList.clear();

        count = goalPoseList.size();
        markerArray = markerArrayPublisher.newMessage();

        for(int i=0;i<goalPoseList.size();i++){
            newPoseStamped(goalPoseList.get(i));
            getMarkerAndShowMarker(poseStamped,i);
            if(i==0) {
                index = 1;
                publishGoalPose(poseStamped);
            }
        }
    }

    /**
     * cancel
     */
    public void cancelNavToMarkPoses(){
        // Sets cancelNav so that the resulting result does not trigger a resend.
        if (moveBaseActionGoal != null) {
            cancelNavigationPublisher.publish(moveBaseActionGoal.getGoalId());
            cancelNav = true;
        }
    }

    /**
     * continue
     */
    public void continueNavToMarkPoses(){
        continueAutoNavigation();
    }

    /**
     * Starts a route over the path's mark poses through navToMarkPoses.
     */
    public void navAsMarkPath(MarkPath markPath){
        navToMarkPoses(markPath.getMarkPoses());
    }
    /**
     * Shows the given mark poses without sending a navigation goal
     */
    public void setMarkPoses(List<MarkPose> goalPoseList){
        if(markerPointList!=null || markerPointList.size()!=0){
            markerPointList.clear();
        }
        if(markerArray!=null || markerArray.getMarkers().size()!=0){
            markerArray.getMarkers().clear();
        }

        // count becomes the list size while index keeps its value and isMultiPoint is untouched;
        // the result listener compares index with count to decide whether to dispatch.
        count = goalPoseList.size();
        for(int i=0;i<count;i++){
            newPoseStamped(goalPoseList.get(i));
            getMarkerAndShowMarker(poseStamped,i);
        }
    }

    /**
     * Shows the path's mark poses through setMarkPoses.
     */
    public void setMarkPath(MarkPath markPath) {
        setMarkPoses(markPath.getMarkPoses());
    }
}
