/*
 * Lets the user place and aim a pose marker on the map view, then publish it as an initial pose
 * estimate or add it to a growing list of path goals. A press held longer than 100 ms, or a long
 * press, fixes the marker's position in both the robot and map frames and shows it. Dragging then
 * turns the marker toward the finger, and lifting commits it according to the current mode. Goal
 * commits are accepted only after an initial pose has been published, and each goal is appended to
 * a published MarkerArray, a saved pose list and the locally drawn marker points.
 */
package com.ixtator.layer;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ixtator.bean.RobotPose;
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

import org.ros.android.view.visualization.VisualizationView;
import org.ros.android.view.visualization.layer.DefaultLayer;
import org.ros.android.view.visualization.shape.Shape;
import org.ros.namespace.GraphName;
import org.ros.node.ConnectedNode;
import org.ros.node.Node;
import org.ros.node.topic.Publisher;
import org.ros.rosjava_geometry.Transform;
import org.ros.rosjava_geometry.Vector3;

import visualization_msgs.Marker;
import visualization_msgs.MarkerArray;

public class MultiGoalSetupLayer extends DefaultLayer {

    private static final String TAG = MultiGoalSetupLayer.class.getSimpleName();

    private boolean visible;
    private GestureDetector gestureDetector;
    /**
     * The latest position of the goal pose.
     */

    private Transform pose;
    /**
     * Same touch point as pose but computed with the camera in the map frame; POSE_MODE aims and
     * publishes this one, while GOAL_MODE uses pose.
     */
    private Transform fixedPose;
    private ConnectedNode connectedNode;

    /**
     * Set goal or set pose.
     */
    private int mode;
    /**
     * The mode field starts at 0 and onStart sets POSE_MODE again, so a fresh layer publishes
     * initial poses until setGoalPoseMode is called.
     */
    private static final int POSE_MODE = 0;
    private static final int GOAL_MODE = 1;

    private String mapFrame;
    private String robotFrame;
    private String initialPoseTopic;
    private String simpleGoalTopic;

    /**
     * Set by the first committed initial pose and never cleared in this class; until then,
     * releases in GOAL_MODE publish nothing.
     */
    private boolean isInitPose = false;

    private Publisher<PoseWithCovarianceStamped> initialPosePublisher;
    private Publisher<PoseStamped> simpleGoalPosePublisher;

    private Publisher<MarkerArray> markerArrayPublisher;
    private Publisher<Marker> markerPublisher;

    private Marker marker;
    private MarkerArray markerArray;
    /**
     * count labels each goal marker and restarts at 0 after clearAllGoals; index only moves from 0
     * to 1 when the first goal after a reset is added.
     */
    private int count = 0;
    private int index = 0;
    private boolean addMorePoint = false;
    /**
     * Distinct goals in the order they were added; the whole list is saved through RobotGoalSaver
     * whenever a new one joins.
     */
    private List<RobotPose> robotPoseList = new ArrayList<>();

    private String markerArrayTopic;
    private String markerTopic;

    private MarkerPoint markerPoint;
    private List<MarkerPoint> markerPointList = new ArrayList<>();

    private RobotPose robotPose;

    /**
     * Event times of the last ACTION_DOWN and ACTION_UP, whose difference separates a held press
     * from a tap.
     */
    private long downTime = 0L;
    private long upTime = 0L;

    private OnMapClickListener onMapClickListener;
    private boolean isMapClickListener;

    /**
     * A null listener turns the callbacks off through isMapClickListener, so the call sites test
     * the flag instead of the reference.
     */
    public void setOnMapClickListener(OnMapClickListener onMapClickListener) {
        this.isMapClickListener = onMapClickListener != null;
        this.onMapClickListener = onMapClickListener;
    }

    private Shape shape;

    private Context context;

    /**
     * Only names are set here; the publishers and the shape that use them are created in onStart.
     */
    public MultiGoalSetupLayer(Context context){
        this.visible = false;
        this.context = context;
        this.mapFrame = "map";
        this.robotFrame = "base_footprint";
        this.initialPoseTopic = "initialpose";
        this.simpleGoalTopic = "move_base_simple/goal";
        this.markerArrayTopic = "/path_points";
        this.markerTopic = "/path_point";
    }

    /**
     * Set initial pose model
     */
    public void setInitPoseMode() {
        this.mode = POSE_MODE;
    }

    /**
     * Set goal pose model
     */
    public void setGoalPoseMode() {
        this.mode = GOAL_MODE;
    }

    @Override
    public void draw(final VisualizationView view, final GL10 gl) {
        // The pose shape is drawn only while a placed pose waits to be committed, but committed
        // goal points are drawn on every frame.
        if (visible) {
            Preconditions.checkNotNull(pose);
            shape.draw(view, gl);
        }

        if (markerPointList == null ||
                markerPointList.size() == 0) {
            return;
        }

        for (int i = 0; i < markerPointList.size(); i++) {
            markerPointList.get(i).draw(view, gl);
        }
    }

    /**
     * Heading in radians from (x2, y2) toward (x1, y1), between -pi and pi; a pose at (0, 0) and a
     * pointer at (1, 1) give atan2(1, 1) = pi/4.
     */
    private double angle(double x1, double y1, double x2, double y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return Math.atan2(dy, dx);
    }

    @Override
    public boolean onTouchEvent(final VisualizationView view, MotionEvent event) {
        if (visible) {
            Preconditions.checkNotNull(pose);
            // While the pose shape is shown, dragging rotates it and releasing commits it.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Keeps the shape's position and replaces only its rotation, so the arrow turns to
                // point at the finger.
                Vector3 poseVector = pose.apply(Vector3.zero());
                Vector3 pointerVector = view.getCamera().toCameraFrame((int) event.getX(), (int) event.getY());
                double angle = angle(pointerVector.getX(), pointerVector.getY(), poseVector.getX(), poseVector.getY());
                pose = Transform.translation(poseVector).multiply(Transform.zRotation(angle));
                shape.setTransform(pose);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {

                PoseStamped poseStamped;

                // The early return after this switch keeps the committing release from also being
                // timed as a new press below.
                switch (mode) {
                    case POSE_MODE:
                        // Aiming is redone in the map frame against fixedPose so the estimate is
                        // expressed there, then the camera goes back to the robot frame the rest
                        // of the layer uses.
                        view.getCamera().setFrame(mapFrame);
                        Vector3 poseVector = fixedPose.apply(Vector3.zero());
                        Vector3 pointerVector = view.getCamera().toCameraFrame((int) event.getX(), (int) event.getY());

                        double angle = angle(pointerVector.getX(), pointerVector.getY(), poseVector.getX(), poseVector.getY());

                        fixedPose = Transform.translation(poseVector).multiply(Transform.zRotation(angle));
                        // switch the camera back to the robot frame_name
                        view.getCamera().setFrame(robotFrame);

                        // Its pose is copied into the initial pose message, whose header carries
                        // the map frame, and it is also what the listener receives.
                        poseStamped = fixedPose.toPoseStampedMessage(GraphName.of(robotFrame),
                                connectedNode.getCurrentTime(), simpleGoalPosePublisher.newMessage());

                        PoseWithCovarianceStamped initialPose = initialPosePublisher.newMessage();
                        // Set the initial pose estimate in the map frame_name.
                        initialPose.getHeader().setFrameId(mapFrame);

                        initialPose.getPose().setPose(poseStamped.getPose());
                        // Covariance of the estimated particle distribution.
                        double[] covariance = initialPose.getPose().getCovariance();
                        // The covariance in xx (index 0) is 0.5m squared.
                        // The covariance in yy (index 7) is 0.5m squared.
                        // The covariance in the yaw angle (index 35) is (PI / 12) squared.
                        covariance[0] = 0.5f * 0.5f;
                        covariance[7] = 0.5f * 0.5f;
                        covariance[35] = 0.06853891909122467;
                        initialPose.getPose().setCovariance(covariance);
                        // Publish the initial pose estimate.
                        initialPosePublisher.publish(initialPose);

                        isInitPose = true;

                        if (isMapClickListener) {
                            // The flag tells the listener which kind of pose it got: false here
                            // for an initial pose, true in GOAL_MODE for a goal.
                            onMapClickListener.onClicked(false, RobotPoseUtil.getRobotPose(poseStamped));
                        }

                        break;

                    case GOAL_MODE:
                        // A goal released before any initial pose is dropped, but the shape is
                        // still hidden below.
                        if (isInitPose) {
                            poseStamped = pose.toPoseStampedMessage(GraphName.of(mapFrame),
                                    connectedNode.getCurrentTime(), simpleGoalPosePublisher.newMessage());
                            addMarker(poseStamped);

                            if (isMapClickListener) {
                                onMapClickListener.onClicked(true, RobotPoseUtil.getRobotPose(poseStamped));
                            }
                        }

                        break;
                }
                // Hide the shape until the next long press.
                visible = false;
                return true;
            }
        }

        // Reached when no shape is shown, and also for ACTION_DOWN while one is, so the press
        // start is always recorded.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_UP:
                upTime = event.getEventTime();
                long atime = upTime - downTime;
                // A press longer than 100 ms places the pose shape.
                if (atime > 100l) {
                    // The same screen point is converted twice, in the robot frame for the drawn
                    // pose and in the map frame for fixedPose, and the camera has to finish in the
                    // robot frame.
                    view.getCamera().setFrame(robotFrame);
                    pose = Transform.translation(view.getCamera().toCameraFrame((int) event.getX(), (int) event.getY()));
                    shape.setTransform(pose);
                    // Compute the fixed pose in the map frame_name.
                    view.getCamera().setFrame(mapFrame);
                    fixedPose = Transform.translation(view.getCamera().toCameraFrame((int) event.getX(), (int) event.getY()));
                    // switch the camera back to the robot frame_name
                    view.getCamera().setFrame(robotFrame);

                    visible = true;
                }
                break;
        }
        return true;
    }

    @Override
    public void onStart(final VisualizationView view, ConnectedNode connectedNode) {
        // draw and onTouchEvent use shape, and the commits use connectedNode and the publishers,
        // so this must run before a pose is placed.
        this.connectedNode = connectedNode;
        shape = new PixelSpacePoseShape();

        mode = POSE_MODE;

        initialPosePublisher =
                connectedNode.newPublisher(initialPoseTopic, PoseWithCovarianceStamped._TYPE);

        simpleGoalPosePublisher =
                connectedNode.newPublisher(simpleGoalTopic, PoseStamped._TYPE);

        // GestureDetector creates a Handler and needs a thread with a Looper, so it is built
        // inside a Runnable posted to the view's UI thread.
        view.post(new Runnable() {
            @Override
            public void run() {
                gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(MotionEvent e) {
                        // Same placement as a held press, except that the camera also jumps to the
                        // map frame before fixedPose is computed.
                        pose = Transform.translation(view.getCamera().toCameraFrame((int) e.getX(), (int) e.getY()));
                        shape.setTransform(pose);
                        // Compute the fixed pose in the map frame_name.
                        view.getCamera().setFrame(mapFrame);
                        view.getCamera().jumpToFrame(mapFrame);

                        fixedPose = Transform.translation(view.getCamera().toCameraFrame((int) e.getX(), (int) e.getY()));

                        // switch the camera back to the robot frame_name
                        view.getCamera().setFrame(robotFrame);

                        visible = true;

                    }
                });
            }
        });

        markerArrayPublisher =
                connectedNode.newPublisher(markerArrayTopic, MarkerArray._TYPE);
        // One MarkerArray message is kept for the layer's lifetime; addMarker appends to it.
        markerArray = markerArrayPublisher.newMessage();

        markerPublisher =
                connectedNode.newPublisher(markerTopic, Marker._TYPE);
        marker = markerPublisher.newMessage();

    }

    private void addMarker(PoseStamped poseStamped) {

        // Each goal gets a fresh red text marker labelled with the running count, with its id set
        // to the array size before appending, so ids run 0, 1, 2 and restart at 0 after a clear.
        marker = markerPublisher.newMessage();
        marker.getHeader().setFrameId("/map");
        marker.setType(Marker.TEXT_VIEW_FACING);
        marker.setAction(Marker.ADD);
        marker.getScale().setX(1.0);
        marker.getScale().setY(1.0);
        marker.getScale().setZ(1.0);
        marker.getColor().setA(1.0f);
        marker.getColor().setR(1.0f);
        marker.getColor().setG(0.0f);
        marker.getColor().setB(0.0f);

        marker.getPose().setOrientation(poseStamped.getPose().getOrientation());
        marker.getPose().setPosition(poseStamped.getPose().getPosition());

        marker.setText(count + "");

        marker.setId(markerArray.getMarkers().size());
        markerArray.getMarkers().add(marker);

        // The full array is sent each time, so a subscriber receives every goal so far, not just
        // the new one.
        markerArrayPublisher.publish(markerArray);

        if (count == 0) {
            index++;
        }

        if (addMorePoint && count > 0) {
            addMorePoint = false;
        }

        count++;

        // robotPose always holds the latest goal, but a goal equal to an earlier RobotPose is not
        // added to the list or saved again.
        robotPose = RobotPoseUtil.getRobotPose(poseStamped);

        if (!robotPoseList.contains(robotPose)) {
            robotPoseList.add(robotPose);
            RobotGoalSaver.savePoses(context, robotPoseList);
        }

        System.out.println("add a path goal point");
        // draw renders this local copy, which is added for every goal, duplicates included.
        markerPoint = new MarkerPoint();
        markerPoint.setTransform(Transform.fromPoseMessage(poseStamped.getPose()));
        markerPointList.add(markerPoint);

    }

    @Override
    public void onShutdown(VisualizationView view, Node node) {
        // All four publishers are created in onStart, so this relies on onStart having run.
        initialPosePublisher.shutdown();
        simpleGoalPosePublisher.shutdown();
        markerPublisher.shutdown();
        markerArrayPublisher.shutdown();
    }


    /**
     * Last goal passed to addMarker, or null before the first goal and after clearGoalPoses.
     */
    public RobotPose getCurrentGoal() {
        return robotPose;
    }

    private void clearMarkerPoints() {

        if (markerPointList != null ||
                markerPointList.size() != 0) {
            markerPointList.clear();
        }

        if (markerPoint != null) {
            markerPoint = null;
        }
    }

    /**
     * Nothing is published here; the next addMarker sends the array again, starting from id 0 and
     * label 0.
     */
    private void clearAllGoals() {
        if (markerArray != null &&
                markerArray.getMarkers().size() != 0) {
            markerArray.getMarkers().clear();
        }

        if (marker != null) {
            marker = null;
        }

        if (robotPoseList != null ||
                robotPoseList.size() != 0) {
            robotPoseList.clear();
            robotPose = null;
        }

        index = 0;
        count = 0;

    }

    /**
     * Resets both the published goal state and the points that draw renders.
     */
    public void clearGoalPoses() {
        clearAllGoals();
        clearMarkerPoints();
    }

}
