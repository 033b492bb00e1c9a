/*
 * ROS node that drives move_base through a list of goal poses, one after another. sendPoseList
 * sends the first entry, and each SUCCEEDED result on move_base/result sends the next entry until
 * all count entries have gone out. Each goal is sent both as a plain PoseStamped and as a
 * MoveBaseActionGoal with a time-based id. On the listed non-success statuses the current goal is
 * resent once: tryAgain arms that one retry, and cancelNav, set by cancelNavigation, stops it. The
 * caller's methods and the result listener share index, count, goalPoseStamped, poseStamped and
 * moveBaseActionGoal, and onStart must run before sendPoseList.
 */
package com.ixtator.publisher;

import actionlib_msgs.GoalID;
import actionlib_msgs.GoalStatus;

import com.ixtator.bean.GoalPoseStamped;

import geometry_msgs.PoseStamped;

import java.util.List;

import move_base_msgs.MoveBaseActionGoal;
import move_base_msgs.MoveBaseActionResult;

import org.ros.message.MessageListener;
import org.ros.namespace.GraphName;
import org.ros.node.ConnectedNode;
import org.ros.node.Node;
import org.ros.node.NodeMain;
import org.ros.node.topic.Publisher;
import org.ros.node.topic.Subscriber;

public class MultiGoalPosePublisher implements NodeMain {
    private static final String TAG = MultiGoalPosePublisher.class.getSimpleName();
    private Publisher<PoseStamped> simpleGoalPosePublisher;
    private Publisher<MoveBaseActionGoal> moveBaseActionGoalPublisher;
    private MoveBaseActionGoal moveBaseActionGoal;
    private Subscriber<MoveBaseActionResult> goalStatusSubscriber;
    private String nodeName = "multi_goal_pose_publisher";
    private String simpleGoalTopic;
    private String moveBaseGoalTopic;
    private String moveBaseResultTopic;
    /**
     * The list is held by reference and its entries are read one at a time as successes arrive, so
     * changing the list while it runs changes what is sent next.
     */
    private List<GoalPoseStamped> goalPoseStampedList;
    /**
     * This is the entry whose goal is in progress, and continueNavigation resends it.
     */
    private GoalPoseStamped goalPoseStamped;
    /**
     * This is the position of the next entry to send. It is 1 right after sendPoseList and equals
     * count once the last goal has been sent.
     */
    private int index = 0;
    /**
     * This is true while the current goal still has its one retry left.
     */
    private boolean tryAgain = true;
    /**
     * While this is true, failure statuses only disarm the retry and resend nothing.
     */
    private boolean cancelNav = false;

    private String cancelNavTopic;
    private Publisher<GoalID> cancelNavigationPublisher;

    private ConnectedNode connectedNode;
    private PoseStamped poseStamped;

    /**
     * This is the size of the current list, set by sendPoseList; when index reaches it, the
     * sequence stops.
     */
    private int count = 0;

    public MultiGoalPosePublisher() {
        this.cancelNavTopic ="move_base/cancel";
        this.simpleGoalTopic = "move_base_simple/goal";
        this.moveBaseGoalTopic = "move_base/goal";
        this.moveBaseResultTopic = "move_base/result";
    }

    @Override
    public GraphName getDefaultNodeName() {
        return GraphName.of(nodeName);
    }

    @Override
    public void onStart(ConnectedNode connectedNode) {
        this.connectedNode = connectedNode;
        simpleGoalPosePublisher = connectedNode.newPublisher(simpleGoalTopic, PoseStamped._TYPE);
        // An empty pose is created here, so poseStamped and getCurrentPoseGoal are non-null before
        // any list is sent.
        poseStamped = simpleGoalPosePublisher.newMessage();

        moveBaseActionGoalPublisher = connectedNode.newPublisher(moveBaseGoalTopic, MoveBaseActionGoal._TYPE);
        cancelNavigationPublisher = connectedNode.newPublisher(cancelNavTopic, GoalID._TYPE);
        goalStatusSubscriber = connectedNode.newSubscriber(moveBaseResultTopic, MoveBaseActionResult._TYPE);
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
                        if(!cancelNav) {
                            System.out.println("Goal cannot reached has some error :" + status.getStatus().getStatus() + " try again!!!!");
                            if(tryAgain){
                                // Resends the same action goal under a new id. A second failure
                                // is not retried, so the sequence stops at this goal.
                                simpleGoalPosePublisher.publish(poseStamped);
                                moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
                                moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());
                                moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
                                tryAgain = false;
                            }
                        }else{
                            // Under a cancel, a failure sends nothing and uses up the retry.
                            tryAgain = false;
                        }
                        break;
                    case GoalStatus.SUCCEEDED:
                        // Example with three poses: sendPoseList sends entry 0 and sets index to
                        // 1. The first success sends entry 1 (index 2) and the second sends entry
                        // 2 (index 3). The third success finds index equal to count and sends
                        // nothing.
                        if(index < count){
                            // Each new goal gets its own single retry.
                            tryAgain = true;
                            goalPoseStamped = goalPoseStampedList.get(index);
                            poseStamped = goalPoseStamped.getPoseStamped();
                            simpleGoalPosePublisher.publish(poseStamped);
                            // A new action goal message is built here, so the retry branch resends
                            // this goal rather than the previous one.
                            moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
                            moveBaseActionGoal.setHeader(poseStamped.getHeader());
                            moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
                            moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());
                            moveBaseActionGoal.getGoal().setTargetPose(poseStamped);
                            moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
                            index++;
                        }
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

    /**
     * The list must hold at least one entry: get(0) throws IndexOutOfBoundsException on an empty
     * list, and a null list throws NullPointerException at size().
     */
    public void sendPoseList(List<GoalPoseStamped> goalPoseStampedList){
        this.goalPoseStampedList = goalPoseStampedList;
        count = goalPoseStampedList.size();
        // Progress restarts at zero, so a new list replaces any sequence still running.
        index = 0;

        goalPoseStamped = goalPoseStampedList.get(0);
        poseStamped = goalPoseStamped.getPoseStamped();
        simpleGoalPosePublisher.publish(poseStamped);
        moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
        moveBaseActionGoal.setHeader(poseStamped.getHeader());
        moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
        moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());
        moveBaseActionGoal.getGoal().setTargetPose(poseStamped);
        moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
        // The first entry has been sent, so index now points at the second entry, which the next
        // success will send.
        index++;
        // The retry is rearmed for the new sequence, and a cancel before this call no longer
        // suppresses resends.
        cancelNav = false;
        tryAgain = true;
    }

    /**
     * Only the goal sent last is cancelled, and cancelNav is set. index is kept, so
     * continueNavigation can resume the sequence.
     */
    public void cancelNavigation() {
        if(moveBaseActionGoal!=null){
            cancelNavigationPublisher.publish(moveBaseActionGoal.getGoalId());
            cancelNav = true;
        }
    }

    /**
     * Resends the goal in progress under a new id and rearms the retry. index is unchanged, so the
     * sequence resumes with the next entry on success. Before any sendPoseList nothing is sent.
     */
    public void continueNavigation() {
        cancelNav = false;
        tryAgain = true;
        if (simpleGoalPosePublisher != null && goalPoseStamped != null) {
            // The pose is taken again from the current list entry, not from poseStamped as it
            // stands.
            poseStamped = goalPoseStamped.getPoseStamped();
            simpleGoalPosePublisher.publish(poseStamped);
            moveBaseActionGoal = moveBaseActionGoalPublisher.newMessage();
            moveBaseActionGoal.setHeader(poseStamped.getHeader());
            moveBaseActionGoal.getGoalId().setStamp(connectedNode.getCurrentTime());
            moveBaseActionGoal.getGoalId().setId("move_base/move_base_client_android" + connectedNode.getCurrentTime().toString());
            moveBaseActionGoal.getGoal().setTargetPose(poseStamped);
            moveBaseActionGoalPublisher.publish(moveBaseActionGoal);
        }
    }

    /**
     * These getters return the live fields, which the result listener replaces as the sequence
     * moves on.
     */
    public MoveBaseActionGoal getCurrentActionGoal(){
        return moveBaseActionGoal;
    }

    public PoseStamped getCurrentPoseGoal(){
        return poseStamped;
    }

    public Publisher<PoseStamped> getGoalPosePublisher(){
        return simpleGoalPosePublisher;
    }

}
