/* Stand-in for rosjava's ConnectedNode: a small in-process replacement written for this project. */

package org.ros.node;

import org.ros.exception.ServiceNotFoundException;
import org.ros.message.Time;
import org.ros.namespace.GraphName;
import org.ros.node.service.ServiceClient;
import org.ros.node.service.ServiceResponseBuilder;
import org.ros.node.service.ServiceServer;
import org.ros.node.topic.Publisher;
import org.ros.node.topic.Subscriber;

/** A running node of an in-process graph. Names resolve against the root namespace "/". */
public interface ConnectedNode extends Node {
    <T> Publisher<T> newPublisher(String topic, String messageType);

    <T> Publisher<T> newPublisher(GraphName topic, String messageType);

    <T> Subscriber<T> newSubscriber(String topic, String messageType);

    <T> Subscriber<T> newSubscriber(GraphName topic, String messageType);

    /** @throws ServiceNotFoundException when no live server of that name is in the graph */
    <T, S> ServiceClient<T, S> newServiceClient(String name, String serviceType) throws ServiceNotFoundException;

    <T, S> ServiceServer<T, S> newServiceServer(String name, String serviceType, ServiceResponseBuilder<T, S> builder);

    /** Wall-clock time, strictly increasing within the graph. */
    Time getCurrentTime();
}
