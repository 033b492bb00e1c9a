/*
 * Standalone ROS node that publishes a caller-supplied GoalID to /move_base/cancel, so a goal can
 * be cancelled by anyone who holds its id. onStart creates the publisher, and cancelNavigation and
 * onShutdown both need it.
 */
package com.ixtator.publisher;

import actionlib_msgs.GoalID;

import org.ros.namespace.GraphName;
import org.ros.node.ConnectedNode;
import org.ros.node.Node;
import org.ros.node.NodeMain;
import org.ros.node.topic.Publisher;

/**
 * This is a node that publishes a cancel to topic.
 */
public class NavCancelPublisher implements NodeMain {

    private static final String TAG = NavCancelPublisher.class.getSimpleName();
    private Publisher<GoalID> publisher;
    /**
     * The leading slash makes this topic global, unlike the relative topics in the goal
     * publishers, so the node's namespace does not change it.
     */
    private String topicName = "/move_base/cancel";
    private String nodeName = "ixtator/cancel_navigation";
    private ConnectedNode connectedNode;

    @Override
    public GraphName getDefaultNodeName() {
        return GraphName.of(nodeName);
    }

    @Override
    public void onStart(ConnectedNode connectedNode) {
        this.connectedNode = connectedNode;
        publisher = connectedNode.newPublisher(topicName, GoalID._TYPE);
    }

    @Override
    public void onShutdown(Node node) {
        publisher.shutdown();
    }

    @Override
    public void onShutdownComplete(Node node) {

    }

    @Override
    public void onError(Node node, Throwable throwable) {

    }

    /**
     * The GoalID is published as given. publisher is null until onStart, so an earlier call throws
     * NullPointerException.
     */
    public void cancelNavigation(GoalID goalID){
        publisher.publish(goalID);
    }
}
