/* Stand-in for rosjava's ServiceClient: a small in-process replacement written for this project. */

package org.ros.node.service;

public interface ServiceClient<T, S> {
    T newMessage();

    /** Returns at once; the listener hears the result on another thread. */
    void call(T request, ServiceResponseListener<S> listener);
}
