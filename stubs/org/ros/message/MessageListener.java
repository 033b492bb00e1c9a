/* Stand-in for rosjava's MessageListener: a small in-process replacement written for this project. */

package org.ros.message;

/** Receives the messages of a subscriber, on the receiving node's delivery thread. */
public interface MessageListener<T> {
    void onNewMessage(T message);
}
