/* Stand-in for the renderer library's subscriber layer: a plain replacement written for this project. */
package org.ros.android.view.visualization.layer;

import org.ros.android.view.visualization.VisualizationView;
import org.ros.namespace.GraphName;
import org.ros.node.ConnectedNode;
import org.ros.node.Node;
import org.ros.node.topic.Subscriber;

/**
 * A layer with one subscriber, created in onStart from the constructor's topic and type and
 * ended in onShutdown.
 */
public class SubscriberLayer<T> extends DefaultLayer {
    private final GraphName topicName;
    private final String messageType;
    private Subscriber<T> subscriber;

    public SubscriberLayer(GraphName topicName, String messageType) {
        this.topicName = topicName;
        this.messageType = messageType;
    }

    @Override
    public void onStart(VisualizationView view, ConnectedNode connectedNode) {
        super.onStart(view, connectedNode);
        subscriber = connectedNode.newSubscriber(topicName, messageType);
    }

    @Override
    public void onShutdown(VisualizationView view, Node node) {
        if (subscriber != null) {
            subscriber.shutdown();
        }
        super.onShutdown(view, node);
    }

    /** The subscriber made by onStart, null before. */
    public Subscriber<T> getSubscriber() {
        return subscriber;
    }
}
