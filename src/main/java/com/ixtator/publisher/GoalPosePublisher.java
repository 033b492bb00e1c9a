/*
 * ROS node that sends a navigation goal to move_base in two forms: a plain PoseStamped on
 * move_base_simple/goal and a MoveBaseActionGoal on move_base/goal. The action goal carries an id
 * made from the current time. Results that arrive on move_base/result go to the registered
 * OnGoalPoseListener: SUCCEEDED calls onSuccess, and the other listed codes call onFailure with
 * the code. The last pose and the last action goal are kept, so cancelNavigation can publish that
 * goal's id to move_base/cancel and continueNavigation can resend the pose. onStart must run
 * before any sending, and a listener must be registered before a listed result arrives, because it
 * is called without a null check.
 */
package com.ixtator.publisher;

import actionlib_msgs.GoalID;
import actionlib_msgs.GoalStatus;

import com.ixtator.listener.OnGoalPoseListener;

import geometry_msgs.PoseStamped;

import move_base_msgs.MoveBaseActionGoal;
import move_base_msgs.MoveBaseActionResult;

import org.ros.message.MessageListener;
import org.ros.namespace.GraphName;
import org.ros.node.ConnectedNode;
import org.ros.node.Node;
import org.ros.node.NodeMain;
import org.ros.node.topic.Publisher;
import org.ros.node.topic.Subscriber;

/**
 * Publisher to send goal pose to robot.
 */
public class GoalPosePublisher implements NodeMain {

    private static final String TAG = GoalPosePublisher.class.getSimpleName();
    private Publisher<PoseStamped> simpleGoalPosePublisher;
    private Publisher<MoveBaseActionGoal> moveBaseActionGoalPublisher;
    private MoveBaseActionGoal moveBaseActionGoal;
    private Subscriber<MoveBaseActionResult> goalStatusSubscriber;
    private String nodeName = "ixtator/goal_pose_publisher";
    /**
     * The topic names have no leading slash, so ROS resolves them inside the node's namespace.
     */
    private String simpleGoalTopic = "move_base_simple/goal";
    private String moveBaseGoalTopic = "move_base/goal";
    private String moveBaseResultTopic = "move_base/result";
    /**
     * registerCallback sets this, and the result listener reads it for each listed status.
     */
    private OnGoalPoseListener goalPoseListener;

    private String cancelNavTopic = "move_base/cancel";
    private Publisher<GoalID> cancelNavigationPublisher;

    /**
     * connectedNode is kept from onStart so that each new goal id and stamp can use the current
     * ROS time.
     */
    private ConnectedNode connectedNode;
    private PoseStamped poseStamped;

    @Override
    public GraphName getDefaultNodeName() {
        return GraphName.of(nodeName);
    }

    /**
     * Only one listener is held; each call replaces the previous one.
     */
    public void registerCallback(OnGoalPoseListener listener) {
        this.goalPoseListener = listener;
    }

    @Override
    public void onStart(ConnectedNode connectedNode) {
        this.connectedNode = connectedNode;
        simpleGoalPosePublisher = connectedNode.newPublisher(simpleGoalTopic, PoseStamped._TYPE);
        moveBaseActionGoalPublisher = connectedNode.newPublisher(moveBaseGoalTopic, MoveBaseActionGoal._TYPE);
        cancelNavigationPublisher = connectedNode.newPublisher(cancelNavTopic, GoalID._TYPE);
        goalStatusSubscriber = connectedNode.newSubscriber(moveBaseResultTopic, MoveBaseActionResult._TYPE);
        // Statuses that are not listed, such as PREEMPTED or RECALLED, fall through the switch and
        // notify nothing.
        goalStatusSubscriber.addMessageListener(new MessageListener<MoveBaseActionResult>() {
            @Override
            public void onNewMessage(MoveBaseActionResult status) {
                // status codes of actionlib_msgs/GoalStatus
                switch (status.getStatus().getStatus()) {
                    case GoalStatus.PENDING:
                    case GoalStatus.ACTIVE:
                    case GoalStatus.ABORTED:
                    case GoalStatus.REJECTED:
                    case GoalStatus.PREEMPTING:
                    case GoalStatus.RECALLING:
                    case GoalStatus.LOST:
                        // The raw GoalStatus byte is passed on, so the listener can tell which of
                        // the listed codes arrived.
                        goalPoseListener.onFailure(status.getStatus().getStatus());
                        break;
                    case GoalStatus.SUCCEEDED:
                        goalPoseListener.onSuccess();
                        break;
                }
            }
        });
    }

    @Override
    public void onShutdown(Node node) {

    }

    @Override
    public void onShutdownComplete(Node node) {

    }

    @Override
    public void onError(Node node, Throwable throwable) {

    }

    public void sendPose(PoseStamped pose) {
        // The pose is stored even before onStart, so a later continueNavigation can still send it.
        poseStamped = pose;
        // Before onStart the publishers are null, so nothing is sent.
        if (simpleGoalPosePublisher != null) {
            simpleGoalPosePublisher.publish(pose);
            // Each call builds a new action goal message, so each goal gets its own id.
            moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
            // The action goal takes the pose's header, so its frame and stamp match the plain
            // goal.
            moveBaseActionGoal.setHeader(pose.getHeader());
            moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
            // The id is a fixed prefix plus the current ROS time as a string. It differs between
            // sends as long as the time has moved on, and cancelNavigation cancels by this id.
            moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());
            moveBaseActionGoal.getGoal().setTargetPose(pose);
            moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
        }
    }

    public void cancelNavigation() {
        // Only the most recent action goal is cancelled. Before any send, nothing is published.
        if(moveBaseActionGoal!=null){
            cancelNavigationPublisher.publish(moveBaseActionGoal.getGoalId());
        }
    }

    /**
     * Resends the last pose from sendPose under a fresh goal id; before any sendPose nothing is
     * sent.
     */
    public void continueNavigation() {
        if (simpleGoalPosePublisher != null && poseStamped != null) {
            simpleGoalPosePublisher.publish(poseStamped);
            moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
            moveBaseActionGoal.setHeader(poseStamped.getHeader());
            moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
            moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());
            moveBaseActionGoal.getGoal().setTargetPose(poseStamped);
            moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
        }
    }
}
