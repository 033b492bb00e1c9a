/* Stand-in for rosjava's Node: a small in-process replacement written for this project. */

package org.ros.node;

public interface Node {
    /** Ends this node as its executor's shutdownNodeMain does. */
    void shutdown();
}
