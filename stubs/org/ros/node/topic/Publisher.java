/* Stand-in for rosjava's Publisher: a small in-process replacement written for this project. */

package org.ros.node.topic;

public interface Publisher<T> {
    /** Hands a deep copy to every subscriber of the topic and returns before delivery. */
    void publish(T message);

    T newMessage();

    void shutdown();
}
