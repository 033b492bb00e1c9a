/* Stand-in for rosjava's NodeMainExecutor: a small in-process replacement written for this project. */

package org.ros.node;

public interface NodeMainExecutor {
    void execute(NodeMain nodeMain, NodeConfiguration nodeConfiguration);

    void shutdownNodeMain(NodeMain nodeMain);

    void shutdown();
}
