/*
 * Draws a pose arrow and numbered path points on a ROS map view and turns touches and API calls
 * into navigation messages. A press held over 100 ms places the arrow, a drag turns it toward the
 * finger, and the release either publishes an initial pose (pose mode) or appends a path point
 * (goal mode). Path points live in markerArray as a goal queue: index counts entries already sent
 * and count counts entries. A listener on the move_base result topic advances, resends or waits on
 * that queue. onStart must run before any publishing method, because it creates the publishers and
 * the marker messages.
 */
package com.ixtator.layer;

import actionlib_msgs.GoalID;
import actionlib_msgs.GoalStatus;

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

/**
 * A {@link org.ros.android.view.visualization.layer.Layer} which displays the
 * robot's goal pose and may change it based on user interaction.
 * 
 */
public class GoalPoseLayer extends DefaultLayer {
	private static final String TAG = GoalPoseLayer.class.getSimpleName();

	/**
	 * Arrow drawn at pose while visible; created in onStart.
	 */
	private Shape shape;
	/**
	 * True from placing the arrow until the drag is released; while true, touches rotate the arrow
	 * instead of placing a new one.
	 */
	private boolean visible;

	/**
	 * Arrow transform read with the camera in robotFrame; drags rotate it and goal mode turns it
	 * into a path point.
	 */
	private Transform pose;
	/**
	 * The same touch point read in mapFrame; pose mode rotates it and publishes it as the initial
	 * pose.
	 */
	private Transform fixedPose;
	private ConnectedNode connectedNode;

	private GestureDetector gestureDetector;

	/**
	 * POSE_MODE or GOAL_MODE, deciding what releasing a drag publishes; onStart resets it to
	 * POSE_MODE.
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
	 * Becomes true once an initial pose has been published; goal mode adds points only after that.
	 */
	private boolean isInitPose = false;

	private Publisher<PoseWithCovarianceStamped> initialPosePublisher;
	private Publisher<PoseStamped> simpleGoalPosePublisher;
	private Publisher<MoveBaseActionGoal> moveBaseActionGoalPublisher;
	/**
	 * Last goal sent; the cancel methods publish its GoalID and the getters read its target pose.
	 */
	private MoveBaseActionGoal moveBaseActionGoal;
	private Publisher<MarkerArray> markerArrayPublisher;
	private Publisher<Marker> markerPublisher;
	private Publisher<MoveBaseActionResult> moveBaseActionResultPublisher;
	private Subscriber<MoveBaseActionResult> moveBaseActionResultSubscriber;

	/**
	 * Most recently added marker; clearLastGoalPose removes this one from the queue.
	 */
	private Marker marker;
	/**
	 * Goal queue: entry i is the i-th path point, and the result listener reads the next goal from
	 * it by index.
	 */
	private MarkerArray markerArray;
	/**
	 * Number of entries in the queue; the listener keeps sending goals while index < count.
	 */
	private int count = 0;
	/**
	 * Number of queue entries already sent, so entry index - 1 is the goal in progress; after the
	 * first point is sent index is 1.
	 */
	private int index = 0;
	/**
	 * Set when the queue has run out, either index reached count on success or failures passed its
	 * end; the next addMarker then arranges for the new point to be sent.
	 */
	private boolean addMorePoint = false;
	/**
	 * Scratch message filled by the newPoseStamped overloads and read by the send helpers; each
	 * call overwrites it.
	 */
	private PoseStamped poseStamped;
    private MoveBaseActionResult moveBaseActionResult;
	/**
	 * Allows one resend of the current goal after a failure; cleared by that resend and restored
	 * on success or continue.
	 */
	private boolean tryAgain = true;
	/**
	 * True while a list started by a navTo...Poses method runs; like isAutoNav, it lets result
	 * messages drive the queue.
	 */
	private boolean isMultiPoint = false;
	/**
	 * When true, points added by touch are sent as goals and result messages drive the queue.
	 */
	private boolean isAutoNav = false;

	private String markerArrayTopic;
	private String markerTopic;
	private String moveBaseResultTopic;

	/**
	 * Shape of the last point shown; clearLastlMarkerPoint removes this one.
	 */
	private MarkerPoint markerPoint;
	/**
	 * Shapes drawn on every frame for the path points.
	 */
	private List<MarkerPoint> markerPointList = new ArrayList<MarkerPoint>();

	/**
	 * Set by the cancel methods of the multi-point flows; while set, failure results neither
	 * resend nor advance. Continuing or starting a new list clears it.
	 */
	private boolean cancelNav = false;
	/**
	 * Cancel topic, on which the GoalID of the last goal is published.
	 */
	private String cancelNavTopic;
	private Publisher<GoalID> cancelNavigationPublisher;

	/**
	 * 地图点击监听器
	 */
	private  OnMapClickListener onMapClickListener;
	/**
	 * Kept together with the listener so touch handling can test a flag instead of the reference.
	 */
	private boolean isMapClickListener=false;
	/**
	 * Passing null clears the flag, so later releases skip the callback.
	 */
	public  void  setOnMapClickListener(OnMapClickListener onMapClickListener){
		this.isMapClickListener=onMapClickListener!=null;
		this.onMapClickListener = onMapClickListener;
	}

	/**
	 * 导航状态监听器
	 */
	private OnGoalStatusListener onGoalStatusListener;
	/**
	 * Set together with the status listener; every result message is forwarded while it is true.
	 */
	private boolean isGoalStatusListener=false;
	/**
	 * Passing null clears the flag, so results are no longer forwarded.
	 */
	public  void  setOnGoalStatusListener(OnGoalStatusListener onGoalStatusListener){
		this.isGoalStatusListener=onGoalStatusListener!=null;
		this.onGoalStatusListener = onGoalStatusListener;
	}


	/**
	 * Only stores settings; publishers and the marker queue are created later in onStart. Topic
	 * names have no leading slash, so ROS resolves them in the node's namespace.
	 */
	public GoalPoseLayer(boolean isAutoNav) {
		this.isAutoNav = isAutoNav;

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

	/**
	 * Clears both the drawn points and the goal queue with its counters, so points added after the
	 * next initial pose start again at 0.
	 */
	public void setInitPoseMode() {
		this.mode = POSE_MODE;
		clearAllMarkerPoints();
		clearGoals();
	}

	/**
	 * Points are added in this mode only once an initial pose has been published.
	 */
	public void setGoalPoseMode() {
		this.mode = GOAL_MODE;
	}

	/**
	 * @see org.ros.android.view.visualization.layer.DefaultLayer#draw(org.ros.android.view.visualization.VisualizationView,
	 *      javax.microedition.khronos.opengles.GL10)
	 */
	@Override
	public void draw(VisualizationView view, GL10 gl) {
		// The arrow is drawn only while placed; the path point shapes are drawn on every frame.
		if(visible) {
			Preconditions.checkNotNull(pose);
			shape.draw(view, gl);
		}
		if (markerPointList != null || markerPointList.size() != 0)
			for (int i = 0; i < markerPointList.size(); i++) {
				markerPointList.get(i).draw(view, gl);
			}
	}

	/**
	 * Heading of point 1 seen from point 2, in radians within [-π, π]. Example: point 1 at (1, 1)
	 * seen from (0, 0) gives atan2(1, 1) = π/4.
	 */
	private double angle(double x1, double y1, double x2, double y2) {
		double deltaX = x1 - x2;
		double deltaY = y1 - y2;
		return Math.atan2(deltaY, deltaX);
	}

	/**
	 * @see org.ros.android.view.visualization.layer.DefaultLayer#onTouchEvent(org.ros.android.view.visualization.VisualizationView,
	 *      android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(VisualizationView view, MotionEvent event) {
		// While the arrow is shown, moves rotate it and the release commits it; both return before
		// the press timing below is reached.
		if (visible) {
			Preconditions.checkNotNull(pose);
			if(event.getAction() == MotionEvent.ACTION_MOVE) {
				// Rotate the pose about the z-axis to match the angle from the
				// origin of the frame
				Vector3 poseVector = pose.apply(Vector3.zero());
				// Pointer converted to coordinates of the camera's current frame, which is
				// robotFrame outside the release handler.
				Vector3 pointerVector = view.getCamera().toCameraFrame((int)event.getX(), (int)event.getY());
				double angle = angle(pointerVector.getX(), pointerVector.getY(),
						poseVector.getX(), poseVector.getY());
				// Keeps the arrow's position and replaces only its heading: translate to its
				// origin, then rotate about z.
				pose = Transform.translation(poseVector).multiply(Transform.zRotation(angle));
				shape.setTransform(pose);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				// Local variable; the poseStamped field used by the goal helpers is left untouched
				// here.
				PoseStamped poseStamped;
				switch(mode) {
					case POSE_MODE:
						// Reads the pointer in mapFrame so the heading is measured in the same
						// frame in which fixedPose was stored.
						view.getCamera().setFrame(mapFrame);
						Vector3 poseVector = fixedPose.apply(Vector3.zero());
						Vector3 pointerVector =
								view.getCamera().toCameraFrame((int)event.getX(), (int)event.getY());
						double angle = angle(pointerVector.getX(), pointerVector.getY(),
								poseVector.getX(), poseVector.getY());
						fixedPose = Transform.translation(poseVector).multiply(Transform.zRotation(angle));
						view.getCamera().setFrame(robotFrame);
						// Only the pose part of this message is used below; its header is replaced
						// by one in mapFrame.
						poseStamped =
								fixedPose.toPoseStampedMessage(GraphName.of(robotFrame), connectedNode.getCurrentTime(),
										simpleGoalPosePublisher.newMessage());
						PoseWithCovarianceStamped initialPose = initialPosePublisher.newMessage();
						initialPose.getHeader().setFrameId(mapFrame);
						initialPose.getPose().setPose(poseStamped.getPose());
						// The covariance is a 6x6 row-major matrix over x, y, z, roll, pitch, yaw,
						// so indexes 0, 7 and 35 are the x, y and yaw diagonal entries.
						double[] covariance = initialPose.getPose().getCovariance();
						// Set x, y and theta variance to 0.25 m^2 and 0.06853891909122467 rad^2,
						// respectively
						covariance[0] = 0.25;
						covariance[7] = 0.25;
						covariance[35] = 0.06853891909122467;
						initialPose.getPose().setCovariance(covariance);
						initialPosePublisher.publish(initialPose);
						// Unlocks goal mode.
						isInitPose = true;
						// false tells the listener that this release set the initial pose rather
						// than a goal.
						if(isMapClickListener)
							onMapClickListener.onClicked(false,RobotPoseUtil.getRobotPose(poseStamped));
						break;
					case GOAL_MODE:
						// Before any initial pose, a release still hides the arrow but adds no
						// point.
						if (isInitPose == true) {
							poseStamped =
									pose.toPoseStampedMessage(GraphName.of(mapFrame), connectedNode.getCurrentTime(),
											simpleGoalPosePublisher.newMessage());
							// Queues the point; with isAutoNav set it may be sent at once.
							addMarker(poseStamped);
							if(isMapClickListener)
								onMapClickListener.onClicked(true,RobotPoseUtil.getRobotPose(poseStamped));
						}
						break;
				}
				// Hides the arrow so the next press starts a new placement.
				visible = false;
				return true;
			}
		}
		// Reached only while no arrow is shown: ACTION_DOWN stores the start time that ACTION_UP
		// compares against.
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downTime =event.getEventTime();
				break;
			case MotionEvent.ACTION_UP:
				upTime = event.getEventTime();
				long atime = upTime-downTime;
				// A press longer than 100 ms places the pose shape at the touch point
				if(atime>100)
				{
					// pose is computed in robotFrame, where the drag reads the pointer, and
					// fixedPose in the map frame; the camera is then returned to robotFrame.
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
		// Every touch is consumed, whatever its action.
		return true;
	}

	/**
	 * @see
	 *      org.ros.android.view.visualization.layer.DefaultLayer
	 *      #onStart(org.ros.android.view.visualization.VisualizationView,
	 *      org.ros.node.ConnectedNode)
	 */
	@Override
	public void onStart(final VisualizationView view, ConnectedNode connectedNode) {
		// Creates all publishers, the subscriber and the marker messages that the other methods
		// rely on, and resets mode to POSE_MODE.
		this.connectedNode = connectedNode;
		shape = new PixelSpacePoseShape();

		mode = POSE_MODE;

		initialPosePublisher =
				connectedNode.newPublisher(initialPoseTopic, "geometry_msgs/PoseWithCovarianceStamped");
		simpleGoalPosePublisher = connectedNode.newPublisher(simpleGoalTopic, "geometry_msgs/PoseStamped");
		moveBaseActionGoalPublisher =
				connectedNode.newPublisher(moveBaseGoalTopic, "move_base_msgs/MoveBaseActionGoal");
		cancelNavigationPublisher = connectedNode.newPublisher(cancelNavTopic, GoalID._TYPE);
		// The GestureDetector is built inside view.post, so it is created on the view's thread.
		view.post(new Runnable() {
			@Override
			public void run() {
				gestureDetector =
						new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
							@Override
							public void onLongPress(MotionEvent e) {
								// The pointer is read in whatever frame the camera has at that
								// moment, then again in mapFrame for fixedPose.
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

		// Init path markers
		markerArrayPublisher = connectedNode.newPublisher(markerArrayTopic, MarkerArray._TYPE);
		// Empty queue message, reused for every added point until a list method replaces it.
		markerArray = markerArrayPublisher.newMessage();
		markerPublisher = connectedNode.newPublisher(markerTopic, Marker._TYPE);
		marker = markerPublisher.newMessage();
		moveBaseActionResultPublisher =
				connectedNode.newPublisher(moveBaseResultTopic, MoveBaseActionResult._TYPE);
		moveBaseActionResult = moveBaseActionResultPublisher.newMessage();
		moveBaseActionResultSubscriber =
				connectedNode.newSubscriber(moveBaseResultTopic, MoveBaseActionResult._TYPE);
		// Every result is forwarded to the status listener; the queue is moved only in auto or
		// multi-point mode.
		moveBaseActionResultSubscriber.addMessageListener(new MessageListener<MoveBaseActionResult>() {
			@Override
			public void onNewMessage(MoveBaseActionResult moveBaseActionResult) {

				byte status=moveBaseActionResult.getStatus().getStatus();
				if(isGoalStatusListener)
					onGoalStatusListener.onStatusResult(status);

				// With neither flag set, results are only reported.
				if (isAutoNav || isMultiPoint)
					switch (status) {
						// These statuses are treated as a failure of the goal in progress.
						case GoalStatus.PENDING:
						case GoalStatus.ACTIVE:
						case GoalStatus.ABORTED:
						case GoalStatus.REJECTED:
						case GoalStatus.PREEMPTING:
						case GoalStatus.RECALLING:
						case GoalStatus.LOST:
							// After a cancel, the failure is not acted on.
							if (cancelNav == false) {
								System.out.println("Goal cannot reached has some error :" + moveBaseActionResult
										.getStatus().getStatus() + " try again!!!!");
								// First failure: resend the goal in progress, markerArray entry
								// index - 1, once; with index 0 none of them is in progress.
								if (tryAgain && index > 0) {
									// Rebuilds the goal from queue entry index - 1 with the
									// current node time.
									poseStamped = simpleGoalPosePublisher.newMessage();

									poseStamped.getHeader().setFrameId("/map");
									poseStamped.getHeader().setStamp(connectedNode.getCurrentTime());
									poseStamped.getPose().setPosition(
											markerArray.getMarkers().get(index - 1).getPose().getPosition());
									poseStamped.getPose().setOrientation(
											markerArray.getMarkers().get(index - 1).getPose().getOrientation());
									simpleGoalPosePublisher.publish(poseStamped);

									moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
									moveBaseActionGoal.setHeader(poseStamped.getHeader());
									moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
									// The id includes the node's current time, so each resend gets
									// a new GoalID.
									moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android"
											+ connectedNode.getCurrentTime().toString());
									moveBaseActionGoal.getGoal().setTargetPose(poseStamped);

									moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
									tryAgain = false;
								} else {
									// Later failures skip to the next point if one is left,
									// else the next added point is sent; tryAgain stays false,
									// so each further failure advances again.
									if (index < markerArray.getMarkers().size()) {
										poseStamped = simpleGoalPosePublisher.newMessage();
										poseStamped.getHeader().setFrameId("/map");
										poseStamped.getHeader().setStamp(new Time());
										poseStamped.getPose().setPosition(
												markerArray.getMarkers().get(index).getPose().getPosition());
										poseStamped.getPose().setOrientation(
												markerArray.getMarkers().get(index).getPose().getOrientation());
										simpleGoalPosePublisher.publish(poseStamped);

										moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
										moveBaseActionGoal.setHeader(poseStamped.getHeader());
										moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
										moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android"
												+ connectedNode.getCurrentTime().toString());
										moveBaseActionGoal.getGoal().setTargetPose(poseStamped);

										moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
										// The skipped-to point now counts as sent.
										index++;
									} else {
										addMorePoint = true;
									}
								}
							} else {
								// tryAgain is cleared here; continueAutoNavigation and a new list
								// set it again.
								tryAgain = false;
							}
							break;
						case GoalStatus.SUCCEEDED:
							// A success restores one resend for the next goal.
							tryAgain = true;
							// Example: with three points and index 1, a success sends entry 1 and
							// index becomes 2; once entry 2 succeeds, index equals count 3 and the
							// queue waits for a new point.
							if (index < count) { // Should move on to the next point
								if (!addMorePoint)
									System.out.println("start to go to another goal ....");
								poseStamped = simpleGoalPosePublisher.newMessage();

								poseStamped.getHeader().setFrameId("/map");
								poseStamped.getHeader().setStamp(connectedNode.getCurrentTime());
								poseStamped.getPose()
										.setPosition(markerArray.getMarkers().get(index).getPose().getPosition());
								poseStamped.getPose().setOrientation(
										markerArray.getMarkers().get(index).getPose().getOrientation());
								simpleGoalPosePublisher.publish(poseStamped);

								moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
								moveBaseActionGoal.setHeader(poseStamped.getHeader());
								moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
								moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android"
										+ connectedNode.getCurrentTime().toString());
								moveBaseActionGoal.getGoal().setTargetPose(poseStamped);
								moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
								index++;
							} else if (index == count) {
								addMorePoint = true; // add or remove any point need to get true, otherwise index
								// will always 0.
							}
							break;
						default:
							break;
					}
			}
		});
	}
	/**
	 * Appends a point to the queue and publishes the whole queue for display. In auto mode it
	 * either sends the point at once (the first point) or, when the queue had run out, publishes a
	 * success so the result listener sends it. Marker ids follow list position 0, 1, 2, and the
	 * text shows count before it is incremented, so the first point reads 0.
	 */
	public void addMarker(PoseStamped poseStamped){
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
		marker.setText("" + count);
		marker.setId(markerArray.getMarkers().size());
		markerArray.getMarkers().add(marker);
		markerArrayPublisher.publish(markerArray);

		// count now includes the new point; the checks below rely on that.
		count++;
		if(isAutoNav){
			if (count == 1) { // First time add point will send this goal to moving_base
				simpleGoalPosePublisher.publish(poseStamped);
				moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
				moveBaseActionGoal.setHeader(poseStamped.getHeader());
				moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
				moveBaseActionGoal.getGoalId().setId(
						"move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());
				moveBaseActionGoal.getGoal().setTargetPose(poseStamped);
				moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
				// index 1 marks entry 0 as in progress.
				index++;
				// Cleared before the check below, so the first point is not sent a second time.
				addMorePoint = false;
			}

			// Publishes a success on move_base/result so this layer's own listener sends the point
			// just added, which count already includes.
			if (addMorePoint && count > 1) {
				addMorePoint = false;
				moveBaseActionResult = moveBaseActionResultPublisher.newMessage();
				moveBaseActionResult.getStatus().setStatus(GoalStatus.SUCCEEDED);
				moveBaseActionResult.getHeader().setStamp(connectedNode.getCurrentTime());
				moveBaseActionResultPublisher.publish(moveBaseActionResult);
			}
		}

		System.out.println("add a path goal point");

		// Add point to marker list
		markerPoint = new MarkerPoint();
		// A drawn shape is added for every point, whether or not auto mode is on.
		markerPoint.setTransform(Transform.fromPoseMessage(poseStamped.getPose()));
		markerPointList.add(markerPoint);

	}
	/**
	 * Event times in milliseconds of the last ACTION_DOWN and ACTION_UP; their difference is the
	 * press length compared with 100.
	 */
	private  long downTime=0;
	private  long upTime=0;
	/**
	 * @see org.ros.android.view.visualization.layer.DefaultLayer#onShutdown(org.ros.android.view.visualization.VisualizationView,
	 *      org.ros.node.Node)
	 */
	@Override
	public void onShutdown(VisualizationView view, Node node) {
		// Releases every publisher and the subscriber that onStart created.
		initialPosePublisher.shutdown();
		simpleGoalPosePublisher.shutdown();
		moveBaseActionGoalPublisher.shutdown();
		moveBaseActionResultPublisher.shutdown();
		moveBaseActionResultSubscriber.shutdown();
		markerArrayPublisher.shutdown();
		markerPublisher.shutdown();
		cancelNavigationPublisher.shutdown();
	}

	public void cancelAutoNavigation() {
		// Nothing is cancelled before any goal has been sent.
		if (moveBaseActionGoal != null) {
			cancelNavigationPublisher.publish(moveBaseActionGoal.getGoalId());
			cancelNav = true;
		}
	}

	/**
	 * Resends markerArray entry index - 1; while no goal has been sent from markerArray (index 0)
	 * nothing is sent.
	 */
	public void continueAutoNavigation() {
		if (index == 0) {
			return;
		}
		cancelNav = false;
		// Restores one resend for the resumed goal.
		tryAgain = true;
		poseStamped = simpleGoalPosePublisher.newMessage();

		poseStamped.getHeader().setFrameId("/map");
		poseStamped.getHeader().setStamp(connectedNode.getCurrentTime());
		poseStamped.getPose()
				.setPosition(markerArray.getMarkers().get(index - 1).getPose().getPosition());
		poseStamped.getPose().setOrientation(
				markerArray.getMarkers().get(index - 1).getPose().getOrientation());
		simpleGoalPosePublisher.publish(poseStamped);

		// A new GoalID, so the resend is treated as a fresh goal.
		moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
		moveBaseActionGoal.setHeader(poseStamped.getHeader());
		moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
		moveBaseActionGoal.getGoalId().setId(
				"move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());
		moveBaseActionGoal.getGoal().setTargetPose(poseStamped);
		moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
	}

	/**
	 * Null until a goal has been sent.
	 */
	public MoveBaseActionGoal getCurrentActionGoal() {
		return moveBaseActionGoal;
	}

	/**
	 * Target pose of the last goal, including its header frame and stamp.
	 */
	public PoseStamped getCurrentPoseGoal() {
		return moveBaseActionGoal.getGoal().getTargetPose();
	}

	/**
	 * Copies the last goal's position and quaternion into a new RobotPose; the header is not
	 * carried over.
	 */
	public RobotPose getCurrentPose() {
		RobotPose robotPose = new RobotPose();
		robotPose.setPointX(moveBaseActionGoal.getGoal().getTargetPose().getPose().getPosition().getX());
		robotPose.setPointY(moveBaseActionGoal.getGoal().getTargetPose().getPose().getPosition().getY());
		robotPose.setPointZ(moveBaseActionGoal.getGoal().getTargetPose().getPose().getPosition().getZ());
		robotPose.setQuaternionX(
				moveBaseActionGoal.getGoal().getTargetPose().getPose().getOrientation().getX());
		robotPose.setQuaternionY(
				moveBaseActionGoal.getGoal().getTargetPose().getPose().getOrientation().getY());
		robotPose.setQuaternionZ(
				moveBaseActionGoal.getGoal().getTargetPose().getPose().getOrientation().getZ());
		robotPose.setQuaternionW(
				moveBaseActionGoal.getGoal().getTargetPose().getPose().getOrientation().getW());
		return robotPose;
	}

	/**
	 * Only the drawn shapes are removed; the goal queue and its counters stay, see clearGoals.
	 */
	public void clearAllMarkerPoints() {
		if (markerPointList != null || markerPointList.size() != 0) {
			markerPointList.clear();
		}
		if (markerPoint != null) {
			markerPoint = null;
		}
	}

	/**
	 * Removes the point last added or shown and makes the list's last element, if any, current.
	 */
	public void clearLastlMarkerPoint() {
		if (markerPointList != null || markerPointList.size() != 0) {
			markerPointList.remove(markerPoint);
		}
		markerPoint = markerPointList.isEmpty() ? null : markerPointList.get(markerPointList.size() - 1);

	}

	/**
	 * Empties the queue in place and resets index, count and addMorePoint, so the next added point
	 * counts as the first; the drawn shapes stay.
	 */
	public void clearGoals() {
		if ((markerArray != null) && (markerArray.getMarkers().size() != 0)) {
			markerArray.getMarkers().clear();
		}
		if (marker != null) {
			marker = null;
		}
		index = 0;
		count = 0;
		addMorePoint = false;
	}

	/**
	 * Removes the last marker, if any; count then drops by one and index stays at most count.
	 */
	public void clearLastGoalPose() {
		if (markerArray != null && markerArray.getMarkers().size() != 0) {
			markerArray.getMarkers().remove(marker);
			count--;
		}
		marker = markerArray.getMarkers().isEmpty() ? null
				: markerArray.getMarkers().get(markerArray.getMarkers().size() - 1);
		// Example: with count 3 and index 3, removing one point gives count 2 and index 2, so the
		// queue still counts as fully sent.
		index = Math.min(index, count);
	}

	/**
	 * Sends the pose twice, as a simple goal message and wrapped in an action goal with a new
	 * GoalID; that action goal becomes the one the cancel methods use.
	 */
	private void publishGoalPose(PoseStamped poseStamped) {
		simpleGoalPosePublisher.publish(poseStamped);

		moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
		moveBaseActionGoal.setHeader(poseStamped.getHeader());
		moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
		moveBaseActionGoal.getGoalId().setId(
				"move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());
		moveBaseActionGoal.getGoal().setTargetPose(poseStamped);
		moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
	}

	/**
	 * Replaces all drawn shapes with this single point.
	 */
	private void showMarkPoint(PoseStamped poseStamped) {
		markerPoint = new MarkerPoint();
		markerPoint.setTransform(Transform.fromPoseMessage(poseStamped.getPose()));
		markerPointList.clear();
		markerPointList.add(markerPoint);
	}

	/**
	 * Sends one goal directly; the queue, index and count stay as they are, and with isMultiPoint
	 * false the results move the queue only when isAutoNav is set.
	 */
	public void navToGoalPose(RobotPose robotPose) {
		isMultiPoint = false;

		newPoseStamped(robotPose);
		publishGoalPose(poseStamped);
		showMarkPoint(poseStamped);

	}

	/**
	 * Unlike the list cancels, this leaves cancelNav unchanged.
	 */
	public void cancelNavToGoalPose() {
		if (moveBaseActionGoal != null) {
			cancelNavigationPublisher.publish(moveBaseActionGoal.getGoalId());
		}
	}

	/**
	 * Resends by building a fresh goal from the given pose, with a new stamp and GoalID.
	 */
	public void continueNavToGoalPose(RobotPose robotPose) {
		navToGoalPose(robotPose);
	}

	/**
	 * Same flow as navToGoalPose, reading the pose from a FullRobotPose.
	 */
	public void navToFullGoalPose(FullRobotPose fullRobotPose) {
		isMultiPoint = false;

		newPoseStamped(fullRobotPose);
		publishGoalPose(poseStamped);
		showMarkPoint(poseStamped);

	}

	/**
	 * Leaves cancelNav unchanged, like cancelNavToGoalPose.
	 */
	public void cancelNavToFullGoalPose() {
		if (moveBaseActionGoal != null) {
			cancelNavigationPublisher.publish(moveBaseActionGoal.getGoalId());
		}
	}

	/**
	 * Resends by rebuilding the goal from the given pose.
	 */
	public void continueNavToGoalPose(FullRobotPose fullRobotPose) {
		navToFullGoalPose(fullRobotPose);
	}

	/**
	 * Same flow as navToGoalPose, using the RobotPose inside the MarkPose.
	 */
	public void navToMarkPose(MarkPose markPose) {
		isMultiPoint = false;

		newPoseStamped(markPose);
		publishGoalPose(poseStamped);
		showMarkPoint(poseStamped);

	}

	/**
	 * Leaves cancelNav unchanged, like the other single-goal cancels.
	 */
	public void cancelNavToMarkPose() {
		if (moveBaseActionGoal != null) {
			cancelNavigationPublisher.publish(moveBaseActionGoal.getGoalId());
		}
	}

	/**
	 * Resends by rebuilding the goal from the given mark pose.
	 */
	public void continueNavToMarkPose(MarkPose markPose) {
		navToMarkPose(markPose);
	}

	/**
	 * Appends one queue entry and its drawn shape without publishing anything; the text is the
	 * 1-based position, so the first point reads 1.
	 */
	private void getMarkerAndShowMarker(PoseStamped poseStamped, int index) {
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
		marker.setText("" + (index + 1));
		marker.setId(markerArray.getMarkers().size());
		markerArray.getMarkers().add(marker);

		markerPoint = new MarkerPoint();
		markerPoint.setTransform(Transform.fromPoseMessage(poseStamped.getPose()));
		markerPointList.add(markerPoint);
	}

	/**
	 * Fills the shared poseStamped field in /map, stamped with the current node time; callers read
	 * that field afterwards.
	 */
	private void newPoseStamped(RobotPose robotPose) {
		poseStamped = simpleGoalPosePublisher.newMessage();
		poseStamped.getHeader().setFrameId("/map");
		poseStamped.getHeader().setStamp(connectedNode.getCurrentTime());
		poseStamped.getPose().getPosition().setX(robotPose.getPointX());
		poseStamped.getPose().getPosition().setY(robotPose.getPointY());
		poseStamped.getPose().getPosition().setZ(robotPose.getPointZ());
		poseStamped.getPose().getOrientation().setX(robotPose.getQuaternionX());
		poseStamped.getPose().getOrientation().setY(robotPose.getQuaternionY());
		poseStamped.getPose().getOrientation().setZ(robotPose.getQuaternionZ());
		poseStamped.getPose().getOrientation().setW(robotPose.getQuaternionW());
	}

	/**
	 * Replaces the queue with the given list, sends only entry 0 and sets index to 1; the result
	 * listener sends the rest, one per success. Example: three poses give count 3, and entries 1
	 * and 2 wait for results. With an empty list nothing is sent.
	 */
	public void navToGoalPoses(List<RobotPose> robotPoses) {
		isMultiPoint = true;
		cancelNav = false;
		tryAgain = true;
		markerPointList.clear();
		// A new message, so the old queue and its markers are dropped without clearing them.
		markerArray = markerArrayPublisher.newMessage();
		count = robotPoses.size();
		for (int i = 0; i < robotPoses.size(); i++) {
			newPoseStamped(robotPoses.get(i));
			getMarkerAndShowMarker(poseStamped, i);
			if(i == 0) {
				index =1;
				publishGoalPose(poseStamped);
			}
		}
	}

	/**
	 * Does nothing before any goal has been sent; cancelNav then stays as it was.
	 */
	public void cancelNavToGoalPoses() {
		if (moveBaseActionGoal != null) {
			cancelNavigationPublisher.publish(moveBaseActionGoal.getGoalId());
			cancelNav = true;
		}
	}

	/**
	 * Resends queue entry index - 1, the goal that was in progress.
	 */
	public void continueNavToGoalPoses() {
		continueAutoNavigation();
	}

	/**
	 * FullRobotPose variant of the shared poseStamped builder.
	 */
	private void newPoseStamped(FullRobotPose fullRobotPose) {
		poseStamped = simpleGoalPosePublisher.newMessage();
		poseStamped.getHeader().setFrameId("/map");
		poseStamped.getHeader().setStamp(connectedNode.getCurrentTime());
		poseStamped.getPose().getPosition().setX(fullRobotPose.getPointX());
		poseStamped.getPose().getPosition().setY(fullRobotPose.getPointY());
		poseStamped.getPose().getPosition().setZ(fullRobotPose.getPointZ());
		poseStamped.getPose().getOrientation().setX(fullRobotPose.getQuaternionX());
		poseStamped.getPose().getOrientation().setY(fullRobotPose.getQuaternionY());
		poseStamped.getPose().getOrientation().setZ(fullRobotPose.getQuaternionZ());
		poseStamped.getPose().getOrientation().setW(fullRobotPose.getQuaternionW());
	}

	/**
	 * Same queue handling as navToGoalPoses, for FullRobotPose points.
	 */
	public void navToFullGoalPoses(List<FullRobotPose> fullRobotPoses) {
		isMultiPoint = true;
		cancelNav = false;
		tryAgain = true;
		markerPointList.clear();
		markerArray = markerArrayPublisher.newMessage();
		count = fullRobotPoses.size();
		for (int i = 0; i < fullRobotPoses.size(); i++) {
			newPoseStamped(fullRobotPoses.get(i));
			getMarkerAndShowMarker(poseStamped, i);
			if (i == 0) {
				index =1;
				publishGoalPose(poseStamped);
			}
		}
	}

	/**
	 * Sets cancelNav only when a goal exists to cancel.
	 */
	public void cancelNavToFullGoalPoses() {
		if (moveBaseActionGoal != null) {
			cancelNavigationPublisher.publish(moveBaseActionGoal.getGoalId());
			cancelNav = true;
		}
	}

	/**
	 * Resends queue entry index - 1.
	 */
	public void continueNavToFullGoalPoses() {
		continueAutoNavigation();
	}

	/**
	 * Reads position and quaternion from the RobotPose inside the MarkPose.
	 */
	private void newPoseStamped(MarkPose markPose) {
		poseStamped = simpleGoalPosePublisher.newMessage();
		poseStamped.getHeader().setFrameId("/map");
		poseStamped.getHeader().setStamp(connectedNode.getCurrentTime());
		poseStamped.getPose().getPosition().setX(markPose.getRobotPose().getPointX());
		poseStamped.getPose().getPosition().setY(markPose.getRobotPose().getPointY());
		poseStamped.getPose().getPosition().setZ(markPose.getRobotPose().getPointZ());
		poseStamped.getPose().getOrientation().setX(markPose.getRobotPose().getQuaternionX());
		poseStamped.getPose().getOrientation().setY(markPose.getRobotPose().getQuaternionY());
		poseStamped.getPose().getOrientation().setZ(markPose.getRobotPose().getQuaternionZ());
		poseStamped.getPose().getOrientation().setW(markPose.getRobotPose().getQuaternionW());
	}

	/**
	 * Same queue handling as navToGoalPoses, for MarkPose points.
	 */
	public void navToMarkPoses(List<MarkPose> markPoses) {
		isMultiPoint = true;
		cancelNav = false;
		tryAgain = true;
		markerPointList.clear();
		markerArray = markerArrayPublisher.newMessage();
		count = markPoses.size();
		for (int i = 0; i < markPoses.size(); i++) {
			newPoseStamped(markPoses.get(i));
			getMarkerAndShowMarker(poseStamped, i);
			if (i == 0) {
				index =1;
				publishGoalPose(poseStamped);
			}
		}
	}

	/**
	 * Sets cancelNav only when a goal exists to cancel.
	 */
	public void cancelNavToMarkPoses() {
		if (moveBaseActionGoal != null) {
			cancelNavigationPublisher.publish(moveBaseActionGoal.getGoalId());
			cancelNav = true;
		}
	}

	/**
	 * Resends queue entry index - 1.
	 */
	public void continueNavToMarkPoses() {
		continueAutoNavigation();
	}

	/**
	 * Runs the path's mark poses as a multi-point list.
	 */
	public void navAsMarkPath(MarkPath markPath) {
		navToMarkPoses(markPath.getMarkPoses());
	}
}
