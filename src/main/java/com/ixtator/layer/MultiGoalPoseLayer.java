/*
 * Draws a pose arrow and numbered goal points over a ROS map view and turns touches into
 * navigation messages. A press held longer than 100 ms places the arrow, dragging turns it toward
 * the finger, and releasing either publishes an initial pose estimate or, once a pose has been
 * set, queues a goal through addMarker. Queued goals live in markerArray, with count goals added
 * and index goals dispatched; the first is sent at once and each later one is sent from the
 * move_base result listener when the previous one succeeds. Failures retry the current goal once
 * and then skip ahead, unless cancelNavigation has been called. onStart creates every publisher
 * and the shape, so it must run before any touch or goal call.
 */
package com.ixtator.layer;

import actionlib_msgs.GoalID;
import actionlib_msgs.GoalStatus;

import android.view.GestureDetector;
import android.view.MotionEvent;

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

/**
 * 2d pose estimate and 2d navigation goal widget
 *
 */
public class MultiGoalPoseLayer extends DefaultLayer {
    private static final String TAG = MultiGoalPoseLayer.class.getSimpleName();
    // UI relevant attributes
    // Generated view showing the pose estimate.
    private Shape shape;
    // Boolean flag to indicate if the pose estimate is visible.
    private boolean visible;
    // Pose transform Arrow to determine the selected direction.
    private Transform pose;
    // GestureListener detects press events.
    private GestureDetector gestureDetector;

    /**
     * Stored by onStart and used for the current ROS time in goal stamps and goal ids.
     */
    private ConnectedNode connectedNode;

    /**
     * Chooses what releasing a visible arrow does: POSE_MODE publishes an initial pose, GOAL_MODE
     * queues a goal. onStart resets it to POSE_MODE.
     */
    private int mode;

    private static final int POSE_MODE = 0;
    private static final int GOAL_MODE = 1;

    // Frame name variable declared as 'map' and 'base_footprint' by default.
    private Transform fixedPose;
    /**
     * The camera is switched between these two frames while converting a touch, so the same screen
     * point yields both pose (robot frame) and fixedPose (map frame).
     */
    private String mapFrame;
    private String robotFrame;
    // Topic for estimated pose.
    private String initialPoseTopic;
    // Topic for goal pose.
    private String simpleGoalTopic;
    /**
     * Each dispatched goal is sent on this topic as an action goal and also as a plain PoseStamped
     * on simpleGoalTopic.
     */
    private String moveBaseGoalTopic;
    // ROS relevant attributes
    private boolean isInitPose = false;
    // ROS Publisher
    private Publisher<PoseWithCovarianceStamped> initialPosePublisher;
    /**
     * Besides publishing, newMessage on this publisher serves as a factory for scratch PoseStamped
     * objects, including in setInitPose.
     */
    private Publisher<PoseStamped> simpleGoalPosePublisher;
    private Publisher<MoveBaseActionGoal> moveBaseActionGoalPublisher;
    /**
     * Last action goal sent; cancelNavigation publishes its goal id. It stays null until the first
     * goal is dispatched.
     */
    private MoveBaseActionGoal moveBaseActionGoal;
    /**
     * The whole markerArray is republished after each addition, so subscribers always receive the
     * full numbered route.
     */
    private Publisher<MarkerArray> markerArrayPublisher;
    private Publisher<Marker> markerPublisher;
    /**
     * Publishes on the same topic this layer subscribes to, which lets addMarker wake the result
     * listener with a synthetic result.
     */
    private Publisher<MoveBaseActionResult> moveBaseActionResultPublisher;
    private Subscriber<MoveBaseActionResult> moveBaseActionResultSubscriber;

    /**
     * Last marker appended; clearLastGoal moves it back to the previous one.
     */
    private Marker marker;
    private MarkerArray markerArray;
    /**
     * count is the number of goals queued in markerArray; index is how many have been dispatched
     * and so the position of the next marker to send. index never exceeds count.
     */
    private int count = 0;
    private int index = 0;
    /**
     * Set when a result finds no marker left to send; addMarker uses it to restart dispatch for a
     * newly appended goal.
     */
    private boolean addMorePoint = false;
    /**
     * Shared scratch message overwritten by setInitPose, the result listener and
     * continueNavigation, so its contents hold only until the next of those calls.
     */
    private PoseStamped poseStamped;
    private MoveBaseActionResult moveBaseActionResult;

    /**
     * Allows one resend of the current goal after a failure; cleared when that resend goes out or
     * while navigation is cancelled.
     */
    private boolean tryAgain = true;
    // Topic for markerArray
    private String markerArrayTopic;
    // Topic for marker
    private String markerTopic;
    // Topic for MoveBaseActionResult
    private String moveBaseResultTopic;
    //MarkPoint
    private MarkerPoint markerPoint;
    /**
     * Drawn goal points, appended in step with markerArray so both lists hold the same goals in
     * the same order.
     */
    private List<MarkerPoint> markerPointList = new ArrayList<>();

    /**
     * While true, failure results neither retry nor advance the queue; set by cancelNavigation and
     * cleared only by continueNavigation.
     */
    private boolean cancelNav = false;

    private String cancelNavTopic;
    private Publisher<GoalID> cancelNavigationPublisher;

    private OnMapClickListener onMapClickListener;
    private OnGoalStatusListener onGoalStatusListener;
    private boolean isGoalStatusListener;

    // Listener for map point click events
    public void setOnMapClickListener(OnMapClickListener onMapClickListener) {
        // Must be set before an arrow is released: both modes call it without a null check, with
        // false for a pose estimate and true for a queued goal.
        this.onMapClickListener = onMapClickListener;
    }


    public void setOnGoalStatusListener(OnGoalStatusListener onGoalStatusListener) {
        isGoalStatusListener = onGoalStatusListener != null;
        this.onGoalStatusListener = onGoalStatusListener;
    }


    // Default constructor
    public MultiGoalPoseLayer() {
        // The topic names set here are read only in onStart, when the publishers and the
        // subscriber are created.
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


    // Set 2D Pose Estimate mode ("2d Pose Estimate")
    public void setInitPoseMode() {
        // Affects only the next release of a visible arrow; an arrow being dragged commits in
        // whatever mode is set when the finger lifts.
        mode = POSE_MODE;
    }

    /**
     * Publishes a pose estimate from a RobotPose without touch input, and does nothing before
     * onStart has created the publishers. It also marks the pose as set, which GOAL_MODE releases
     * require.
     */
    public void setInitPose(RobotPose robotPose) {
        if (initialPosePublisher != null) {
            PoseWithCovarianceStamped initialPose = initialPosePublisher.newMessage();
            // simpleGoalPosePublisher is used only to make a scratch PoseStamped here; nothing is
            // published on that topic.
            poseStamped = simpleGoalPosePublisher.newMessage();
            RobotPoseUtil.getPoseStamped(poseStamped, robotPose);
            initialPose.getHeader().setFrameId(mapFrame);
            initialPose.getPose().setPose(poseStamped.getPose());
            // The covariance is the 6x6 row-major matrix over x, y, z, roll, pitch and yaw, so
            // indices 0, 7 and 35 are the x, y and yaw variances; x and y get 0.25, a 0.5 m
            // standard deviation.
            double[] covariance = initialPose.getPose().getCovariance();
            covariance[6 * 0 + 0] = 0.5 * 0.5;
            covariance[6 * 1 + 1] = 0.5 * 0.5;
            covariance[6 * 5 + 5] = 0.06853891909122467;
            initialPose.getPose().setCovariance(covariance);
            initialPosePublisher.publish(initialPose);
            isInitPose = true;
        }
    }

    // Set Navigation Goal mode ("2d Navigation Goal")
    public void setGoalPoseMode() {
        mode = GOAL_MODE;
    }


    /**
     * Draw function to render layer information
     * on the {@link org.ros.android.view.visualization.VisualizationView}, with
     * the shape.
     */
    @Override
    public void draw(VisualizationView view, GL10 gl) {
        // pose is non-null whenever visible is true, because every path that sets visible assigns
        // pose first.
        if (visible) {
            Preconditions.checkNotNull(pose);
            shape.draw(view, gl);
        }
        //markerPoint
        if (markerPointList != null || markerPointList.size() != 0) {
            // Each queued goal point is drawn every frame, whether or not the arrow is shown.
            for (int i = 0; i < markerPointList.size(); i++) {
                markerPointList.get(i).draw(view, gl);
            }
        }
    }

    // Function to calculate angle between two points
    private double angle(double x1, double y1, double x2, double y2) {
        // Returns the heading of the vector from (x2, y2) to (x1, y1) in radians; for example
        // pointer (1, 1) and pose (0, 0) give atan2(1, 1) = pi/4.
        double deltaX = x1 - x2;
        double deltaY = y1 - y2;
        return Math.atan2(deltaY, deltaX);
    }

    /**
     * Press and release timestamps used to decide whether a release opens the arrow.
     */
    private long downTime = 0, upTime = 0;


    @Override
    public boolean onTouchEvent(VisualizationView view, MotionEvent event) {
        // While the arrow is shown, moves and releases belong to it; other actions, and every
        // event while it is hidden, fall through to the press-timing switch below.
        if (visible) {
            Preconditions.checkNotNull(pose);
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Keeps the arrow's position and replaces only its rotation, so dragging turns it
                // to face the finger without moving it.
                Vector3 poseVector = pose.apply(Vector3.zero());
                Vector3 pointerVector = view.getCamera().toCameraFrame((int) event.getX(),
                        (int) event.getY());
                double angle = angle(pointerVector.getX(), pointerVector.getY(), poseVector.getX(),
                        poseVector.getY());
                pose = Transform.translation(poseVector).multiply(Transform.zRotation(angle));
                shape.setTransform(pose);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                PoseStamped poseStamped;
                switch (mode) {
                    case POSE_MODE:
                        // The heading is recomputed in the map frame against fixedPose, so the
                        // estimate is published in map coordinates; the camera is then switched
                        // back to robotFrame, which the rest of the touch handling expects.
                        view.getCamera().setFrame(mapFrame);
                        Vector3 poseVector = fixedPose.apply(Vector3.zero());
                        Vector3 pointerVector = view.getCamera().toCameraFrame(
                                (int) event.getX(), (int) event.getY());
                        double angle = angle(pointerVector.getX(), pointerVector.getY(),
                                poseVector.getX(), poseVector.getY());
                        fixedPose = Transform.translation(poseVector).multiply(
                                Transform.zRotation(angle));
                        view.getCamera().setFrame(robotFrame);

                        // Only the pose part of this message is used; its robotFrame header is
                        // replaced by the mapFrame header of initialPose.
                        poseStamped = fixedPose.toPoseStampedMessage(GraphName.of(robotFrame),
                                connectedNode.getCurrentTime(), simpleGoalPosePublisher.newMessage());
                        PoseWithCovarianceStamped initialPose = initialPosePublisher.newMessage();
                        initialPose.getHeader().setFrameId(mapFrame);
                        initialPose.getPose().setPose(poseStamped.getPose());
                        double[] covariance = initialPose.getPose().getCovariance();
                        covariance[6 * 0 + 0] = 0.5 * 0.5;
                        covariance[6 * 1 + 1] = 0.5 * 0.5;
                        covariance[6 * 5 + 5] = 0.06853891909122467;
                        initialPose.getPose().setCovariance(covariance);
                        initialPosePublisher.publish(initialPose);

                        isInitPose = true;
                        // Reports false for a pose estimate, passing the published pose converted
                        // to a RobotPose.
                        onMapClickListener.onClicked(false, RobotPoseUtil.getRobotPose(poseStamped));
                        break;
                    case GOAL_MODE:
                        // Goals are ignored until a pose estimate has been published here or
                        // through setInitPose, but the arrow still closes below.
                        if (isInitPose) {
                            // The dragged arrow is stamped in mapFrame with the current ROS time
                            // and handed to addMarker, which queues it and may dispatch it.
                            poseStamped = pose.toPoseStampedMessage(GraphName.of(mapFrame),
                                    connectedNode.getCurrentTime(), simpleGoalPosePublisher.newMessage());
                            addMarker(poseStamped);
                            onMapClickListener.onClicked(true, RobotPoseUtil.getRobotPose(poseStamped));
                        }
                        break;
                }
                // Once closed, a new press must again last over 100 ms before another arrow
                // appears.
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
                long atime = upTime - downTime;
                // Example: a press at 1000 ms released at 1050 ms gives 50 and is ignored;
                // released at 1150 ms it gives 150 and opens the arrow at the touch point.
                if (atime > 100) {
                    view.getCamera().setFrame(robotFrame);
                    pose = Transform.translation(view.getCamera().toCameraFrame((int) event.getX(),
                            (int) event.getY()));
                    shape.setTransform(pose);
                    view.getCamera().setFrame(mapFrame);
                    fixedPose = Transform.translation(view.getCamera().toCameraFrame(
                            (int) event.getX(), (int) event.getY()));
                    view.getCamera().setFrame(robotFrame);
                    visible = true;
                }
                break;
            default:
                break;
        }
        // Every touch is reported as consumed, including presses that do nothing.
        return true;
    }


    // Callback function called when the layer was added to the
    // view or when the view was started. Can be used to initialize
    // the publishers, subscribers, services or action clients.
    @Override
    public void onStart(final VisualizationView view, ConnectedNode connectedNode) {
        this.connectedNode = connectedNode;
        shape = new PixelSpacePoseShape();
        mode = POSE_MODE;
        // Set up pose publishers
        initialPosePublisher =
                connectedNode.newPublisher(initialPoseTopic, "geometry_msgs/PoseWithCovarianceStamped");
        simpleGoalPosePublisher =
                connectedNode.newPublisher(simpleGoalTopic, "geometry_msgs/PoseStamped");
        moveBaseActionGoalPublisher =
                connectedNode.newPublisher(moveBaseGoalTopic, "move_base_msgs/MoveBaseActionGoal");

        cancelNavigationPublisher =
                connectedNode.newPublisher(cancelNavTopic, "actionlib_msgs/GoalID");

        // The GestureDetector is built inside view.post so it is created on the view's UI thread,
        // whose Looper it needs; its long press places the arrow and also jumps the camera to
        // mapFrame.
        view.post(new Runnable() {
            @Override
            public void run() {
                gestureDetector = new GestureDetector(view.getContext(),
                        new GestureDetector.SimpleOnGestureListener() {

                            // Long-press event invoked to get the pose shape.
                            public void onLongPress(MotionEvent e) {
                                pose = Transform.translation(view.getCamera().toCameraFrame(
                                        (int) e.getX(), (int) e.getY()));
                                shape.setTransform(pose);
                                view.getCamera().setFrame(mapFrame);
                                view.getCamera().jumpToFrame(mapFrame);
                                fixedPose = Transform.translation(view.getCamera()
                                        .toCameraFrame((int) e.getX(), (int) e.getY()));
                                view.getCamera().setFrame(robotFrame);
                                visible = true;
                            }
                        });
            }
        });
        markerArrayPublisher =
                connectedNode.newPublisher(markerArrayTopic, "visualization_msgs/MarkerArray");
        // markerArray is created once here and holds the queued route until the clear methods
        // empty it.
        markerArray = markerArrayPublisher.newMessage();
        markerPublisher = connectedNode.newPublisher(markerTopic, "visualization_msgs/Marker");
        marker = markerPublisher.newMessage();

        moveBaseActionResultPublisher = connectedNode.newPublisher(moveBaseResultTopic, "move_base_msgs/MoveBaseActionResult");
        moveBaseActionResult = moveBaseActionResultPublisher.newMessage();

        // Results are not matched against a goal id, so every result on this topic, from any goal,
        // drives the queue.
        moveBaseActionResultSubscriber = connectedNode.newSubscriber(moveBaseResultTopic, "move_base_msgs/MoveBaseActionResult");
        moveBaseActionResultSubscriber.addMessageListener(new MessageListener<MoveBaseActionResult>() {
            @Override
            public void onNewMessage(MoveBaseActionResult moveBaseActionResult) {
                byte status = moveBaseActionResult.getStatus().getStatus();

                // Every status, including those ignored below, is forwarded to the listener first.
                if (isGoalStatusListener)
                    onGoalStatusListener.onStatusResult(status);

                switch (status) {
                    case GoalStatus.SUCCEEDED:
                        // Example: three goals queued with the first sent (count 3, index 1); the
                        // first success sends marker 1 (index 2), the second sends marker 2 (index
                        // 3), and the third finds index equal to count and sets addMorePoint.
                        tryAgain = true;
                        if (index < count) {
                            if (!addMorePoint)
                                System.out.println("start to go to another goal ....");
                            // The goal pose is copied from the queued marker and stamped in /map;
                            // the same pose goes out as a simple goal and as an action goal.
                            poseStamped = simpleGoalPosePublisher.newMessage();
                            poseStamped.getHeader().setFrameId("/map");
                            poseStamped.getHeader().setStamp(connectedNode.getCurrentTime());
                            poseStamped.getPose().setPosition(markerArray.getMarkers().get(index).getPose().getPosition());
                            poseStamped.getPose().setOrientation(markerArray.getMarkers().get(index).getPose().getOrientation());
                            simpleGoalPosePublisher.publish(poseStamped);

                            moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
                            moveBaseActionGoal.setHeader(poseStamped.getHeader());
                            moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
                            // The id appends the current ROS time to a fixed prefix, so goals sent
                            // at different times get different ids.
                            moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());
                            moveBaseActionGoal.getGoal().setTargetPose(poseStamped);
                            moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
                            index = index + 1;
                        } else if (index == count) {
                            addMorePoint = true;
                        }
                        break;
                    // PREEMPTED and RECALLED are not listed, so they reach default and leave the
                    // queue unchanged.
                    case GoalStatus.PENDING:
                    case GoalStatus.ACTIVE:
                    case GoalStatus.ABORTED:
                    case GoalStatus.REJECTED:
                    case GoalStatus.PREEMPTING:
                    case GoalStatus.RECALLING:
                    case GoalStatus.LOST:
                        /*
                            0 = PENDING ，目标已经被 action server(动作服务器)接受，但是尚未处理。
                            1 = ACTIVE ，目标正在被处理。
                            2 = PREEMPTED，目标在执行过程中被撤销，不论是因进入一个新的终态、例如 SUCCEEDED、ABORTED，或者由于被取消。
                            3 = SUCCEEDED, 目标被成功实现
                            4 = ABORTED， 目标被 action server 自动终止。
                            5 = REJECTED，目标被 action server 拒绝，且没有被实现。
                            6 = PREEMPTING，一个请求撤销，但是当前目标仍然在执行。
                            7 = RECALLING，一个请求撤销，但是当前目标还没有被发送到action server那里，或者还没被发送到server，或者还没接受返回信息，就被撤销。
                            8 = RECALLED，一个目标已经被成功撤销，还没有被执行。
                            9 = LOST, 动作服务器中的目标可能已经丢失(再次启动等，这种情况很少见)
                         */
                        if (!cancelNav) {
                            System.out.println("Goal cannot reached has some error :" + moveBaseActionResult.getStatus().getStatus() + " try again!!!!");
                            // On a failure, the goal just sent (index - 1) is retried once. A
                            // second consecutive failure skips ahead to marker index, if one
                            // exists. A SUCCEEDED result or continueNavigation re-arms the single
                            // retry. The retry needs a goal in progress, index >= 1. With no
                            // marker left, the next addMarker restarts the chain.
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
                                moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());
                                moveBaseActionGoal.getGoal().setTargetPose(poseStamped);
                                moveBaseActionGoalPublisher.publish(moveBaseActionGoal);

                                tryAgain = false;
                            } else {
                                // Example: count 3, index 2, and goal 1 failed twice; marker 2 is
                                // sent and index becomes 3. tryAgain stays false, so a failure of
                                // that goal skips ahead again rather than resending it.
                                if (index < markerArray.getMarkers().size()) {
                                    poseStamped = simpleGoalPosePublisher.newMessage();
                                    poseStamped.getHeader().setFrameId("/map");
                                    // Unlike the other branches this header carries a zero Time,
                                    // and the action goal copies that header.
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
                                } else {
                                    addMorePoint = true;
                                }
                            }
                        } else {
                            // A failure while cancelled sends nothing; continueNavigation clears
                            // cancelNav and resends the last goal.
                            tryAgain = false;
                        }

                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Add Marker to MarkerArray
     **/
    private void addMarker(PoseStamped poseStamped) {
        // Each call builds a fresh marker, so entries already in markerArray are not changed.
        marker = markerPublisher.newMessage();
        marker.getHeader().setFrameId("/map");
        marker.setType(Marker.TEXT_VIEW_FACING);
        marker.setAction(Marker.ADD);
        marker.getScale().setX(1);
        marker.getScale().setY(1);
        marker.getScale().setZ(1);
        marker.getColor().setA(1);
        marker.getColor().setR(1);
        marker.getColor().setG(0);
        marker.getColor().setB(0);
        marker.getPose().setOrientation(poseStamped.getPose().getOrientation());
        marker.getPose().setPosition(poseStamped.getPose().getPosition());
        // Since count equals the array size, the label and the id both equal the goal's zero-based
        // position; the third goal shows 2.
        marker.setText("" + count);
        marker.setId(markerArray.getMarkers().size());
        markerArray.getMarkers().add(marker);
        markerArrayPublisher.publish(markerArray);
        count = count + 1;
        // Only a goal that makes count 1, the first after start or after the route was emptied, is
        // dispatched here; later goals wait for the result listener.
        if (count == 1) {
            simpleGoalPosePublisher.publish(poseStamped);

            moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
            moveBaseActionGoal.setHeader(poseStamped.getHeader());
            moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
            moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());
            moveBaseActionGoal.getGoal().setTargetPose(poseStamped);

            moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
            index = index + 1;
            // Reset so that a following addMarker does not publish a synthetic result while this
            // goal is still running.
            addMorePoint = false;
        }
        // When the route has finished (index caught up with count), adding a goal publishes a
        // synthetic SUCCEEDED result on the result topic, so this layer's own subscriber sends the
        // newly appended marker. count already includes that marker when the result comes back,
        // and the very first goal never takes this path. Every subscriber of the result topic,
        // including onGoalStatusListener, also receives this status 3.
        if (addMorePoint && count > 1) {
            addMorePoint = false;
            moveBaseActionResult = moveBaseActionResultPublisher.newMessage();
            moveBaseActionResult.getStatus().setStatus(GoalStatus.SUCCEEDED);
            moveBaseActionResult.getHeader().setStamp(connectedNode.getCurrentTime());

            moveBaseActionResultPublisher.publish(moveBaseActionResult);
        }
        System.out.println("add a path goal point");
        // The drawn point takes the goal's pose and is appended in the same call, keeping
        // markerPointList in step with markerArray.
        markerPoint = new MarkerPoint();
        markerPoint.setTransform(Transform.fromPoseMessage(poseStamped.getPose()));
        markerPointList.add(markerPoint);
    }

    // Shut down ROS resources
    @Override
    public void onShutdown(VisualizationView view, Node node) {
        // Shuts down every publisher and the subscriber created in onStart; the layer needs
        // onStart again before further use.
        initialPosePublisher.shutdown();
        simpleGoalPosePublisher.shutdown();
        moveBaseActionGoalPublisher.shutdown();
        moveBaseActionResultPublisher.shutdown();
        moveBaseActionResultSubscriber.shutdown();
        markerArrayPublisher.shutdown();
        markerPublisher.shutdown();

        cancelNavigationPublisher.shutdown();
    }


    public void cancelNavigation() {
        // Does nothing before the first goal; otherwise it cancels the last dispatched goal by id
        // and blocks retries and advancing until continueNavigation.
        if (moveBaseActionGoal != null) {
            cancelNavigationPublisher.publish(moveBaseActionGoal.getGoalId());
            cancelNav = true;
        }
    }

    /**
     * Resends marker index - 1, the last goal sent, and re-arms the retry. While no goal has been
     * dispatched (index 0) nothing is sent.
     */
    public void continueNavigation() {
        if (index == 0) {
            return;
        }
        cancelNav = false;
        tryAgain = true;
        poseStamped = simpleGoalPosePublisher.newMessage();
        poseStamped.getHeader().setFrameId("/map");
        poseStamped.getHeader().setStamp(connectedNode.getCurrentTime());
        poseStamped.getPose().setPosition(markerArray.getMarkers().get(index - 1).getPose().getPosition());
        poseStamped.getPose().setOrientation(markerArray.getMarkers().get(index - 1).getPose().getOrientation());
        simpleGoalPosePublisher.publish(poseStamped);

        // A new goal id is generated here rather than reusing the cancelled goal's id.
        moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
        moveBaseActionGoal.setHeader(poseStamped.getHeader());
        moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
        moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());
        moveBaseActionGoal.getGoal().setTargetPose(poseStamped);

        moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
    }

    public MoveBaseActionGoal getCurrentActionGoal() {
        return moveBaseActionGoal;
    }

    /**
     * Requires a dispatched goal; before the first one moveBaseActionGoal is null.
     */
    public PoseStamped getCurrentPoseGoal() {
        return moveBaseActionGoal.getGoal().getTargetPose();
    }


    /**
     * Removes only the drawn points; clearMarkerPoses pairs it with clearAllGoals so both lists
     * empty together.
     */
    private void clearMarkerPoints() {
        if (markerPointList != null)
            markerPointList.clear();
        if (markerPoint != null)
            markerPoint = null;
    }

    /**
     * Resets the queue so the next addMarker dispatches at once through its count == 1 branch. The
     * emptied array is not republished and no cancel is sent, so a running goal continues, and its
     * result finds index equal to count and sets addMorePoint.
     */
    private void clearAllGoals() {
        if (markerArray != null)
            markerArray.getMarkers().clear();
        if (marker != null)
            marker = null;
        index = 0;
        count = 0;
        addMorePoint = false;
    }

    public void clearMarkerPoses() {
        clearMarkerPoints();
        clearAllGoals();
    }

    /**
     * Needs at least one drawn point, since removing index -1 from an empty list throws
     * IndexOutOfBoundsException.
     */
    private void clearLastMarkerPoint() {
        if (markerPointList != null)
            markerPointList.remove(markerPointList.size() - 1);
        markerPoint = markerPointList.isEmpty() ? null : markerPointList.get(markerPointList.size() - 1);
    }

    /**
     * Removes the newest goal; count drops by one and index stays at most count. Requires a
     * non-empty route.
     * It is paired with clearLastMarkerPoint so the drawn points and markerArray stay the same
     * length.
     */
    private void clearLastGoal() {
        if (markerArray != null)
            markerArray.getMarkers().remove(markerArray.getMarkers().size() - 1);
        marker = markerArray.getMarkers().isEmpty() ? null
                : markerArray.getMarkers().get(markerArray.getMarkers().size() - 1);
        // Example: count 3 with index 3 becomes count 2 and index 2; count 3 with index 1 becomes
        // count 2 and index stays 1.
        count = count - 1;
        // A removed goal that was not sent yet leaves index as it was.
        index = Math.min(index, count);
    }

    public void clearLastMarkerPose() {
        // Removes the newest point and the newest goal together, mirroring addMarker; both steps
        // need a non-empty route.
        clearLastMarkerPoint();
        clearLastGoal();
    }

}
