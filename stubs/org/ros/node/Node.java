/* Stand-in for rosjava's Node: a small in-process replacement written for this project. */

package org.ros.node;

import org.ros.namespace.GraphName;

public interface Node {
    /** The node's name in global form. */
    GraphName getName();

    /** Ends this node as its executor's shutdownNodeMain does. */
    void shutdown();
}
