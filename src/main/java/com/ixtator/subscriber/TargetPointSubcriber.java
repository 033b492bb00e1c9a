/*
 * Subscribes to "move_base/goal" and keeps only the newest MoveBaseActionGoal, replacing it on
 * every message. getTargetGoal unwraps that goal's target pose for callers.
 */
package com.ixtator.subscriber;

import geometry_msgs.PoseStamped;

import move_base_msgs.MoveBaseActionGoal;

import org.ros.message.MessageListener;
import org.ros.namespace.GraphName;
import org.ros.node.ConnectedNode;
import org.ros.node.Node;
import org.ros.node.NodeMain;
import org.ros.node.topic.Subscriber;

/**
 * 用于订阅目标点
 */
public class TargetPointSubcriber implements NodeMain {
    private static final String TAG = TargetPointSubcriber.class.getSimpleName();

    private String topicName;
    private Subscriber<MoveBaseActionGoal> goalSubscriber;
    /**
     * Volatile so that a goal written on the listener thread is visible to threads calling
     * getTargetGoal.
     */
    private volatile MoveBaseActionGoal goal;

    public TargetPointSubcriber() {
        // A relative name, so it resolves under the node's namespace.
        topicName = "move_base/goal";
    }

    @Override
    public GraphName getDefaultNodeName() {
        return GraphName.of("ixtator/target_point_subcriber");
    }

    @Override
    public void onStart(ConnectedNode connectedNode) {
        goalSubscriber = connectedNode.newSubscriber(topicName, "move_base_msgs/MoveBaseActionGoal");
        goalSubscriber.addMessageListener(new MessageListener<MoveBaseActionGoal>() {
            @Override
            public void onNewMessage(MoveBaseActionGoal msg) {
                // Only the latest goal is held; earlier ones are lost, not queued.
                goal = msg;
            }
        });
    }

    @Override
    public void onShutdown(Node node) {
        // Requires onStart to have created the subscriber.
        goalSubscriber.shutdown();
    }

    @Override
    public void onShutdownComplete(Node node) {

    }

    @Override
    public void onError(Node node, Throwable throwable) {

    }

    /**
     * 获取最新的预定目标
     */
    public PoseStamped getTargetGoal(){
        // Before the first goal arrives there is no goal, and this returns null.
        if (goal == null) return null;
        // Unwraps the action wrapper, then the move_base goal, to reach its target pose.
        return goal.getGoal().getTargetPose();
    }
}
