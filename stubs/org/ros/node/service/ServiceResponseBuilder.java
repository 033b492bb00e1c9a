/* Stand-in for rosjava's ServiceResponseBuilder: a small in-process replacement written for this project. */

package org.ros.node.service;

/** Fills a fresh response from a request; a RuntimeException reaches the client as a failure. */
public interface ServiceResponseBuilder<T, S> {
    void build(T request, S response);
}
