/* Stand-in for rosjava's Subscriber: a small in-process replacement written for this project. */

package org.ros.node.topic;

import org.ros.message.MessageListener;

public interface Subscriber<T> {
    void addMessageListener(MessageListener<T> listener);

    void shutdown();
}
