/*
 * Subscribes to the "/tf" topic and, for each tfMessage, prints the number of transforms it
 * carries to standard output. It keeps no data from the messages.
 */
package com.ixtator.subscriber;

import org.ros.message.MessageListener;
import org.ros.namespace.GraphName;
import org.ros.node.ConnectedNode;
import org.ros.node.Node;
import org.ros.node.NodeMain;
import org.ros.node.topic.Subscriber;

import tf.tfMessage;

public class TFSubcriber implements NodeMain {
    private static final String TAG = TFSubcriber.class.getSimpleName();
    private String topicName;
    private Subscriber<tfMessage> tfSubscriber;

    public TFSubcriber() {
        // The leading slash makes this a global name, so no node namespace is prepended.
        topicName = "/tf";
    }

    @Override
    public GraphName getDefaultNodeName() {
        return GraphName.of("ixtator/tf_subcriber");
    }

    @Override
    public void onStart(ConnectedNode connectedNode) {
        tfSubscriber = connectedNode.newSubscriber(topicName, "tf/tfMessage");
        tfSubscriber.addMessageListener(new MessageListener<tfMessage>() {
            @Override
            public void onNewMessage(tfMessage message) {

                System.out.println("--------"+message.getTransforms().size());
            }
        });
    }

    @Override
    public void onShutdown(Node node) {
        // Requires onStart to have run, or the subscriber field is still null.
        tfSubscriber.shutdown();
    }

    @Override
    public void onShutdownComplete(Node node) {

    }

    @Override
    public void onError(Node node, Throwable throwable) {

    }
}
