/* Stand-in for rosjava's NodeMain: a small in-process replacement written for this project. */

package org.ros.node;

import org.ros.namespace.GraphName;

public interface NodeMain {
    GraphName getDefaultNodeName();

    void onStart(ConnectedNode connectedNode);

    void onShutdown(Node node);

    void onShutdownComplete(Node node);

    void onError(Node node, Throwable throwable);
}
