/* Stand-in for rosjava's node executor: a small in-process replacement written for this project. */

package org.ros.node;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.ros.namespace.GraphName;

/**
 * Runs NodeMains as nodes of in-process graphs (one graph per master host:port). execute returns at once and
 * calls onStart on a new daemon thread.
 */
public class LocalNodeMainExecutor implements NodeMainExecutor {
    private final List<InProcessNode> nodes = new ArrayList<>();

    public LocalNodeMainExecutor() {
    }

    @Override
    public void execute(NodeMain nodeMain, NodeConfiguration nodeConfiguration) {
        GraphName name = nodeConfiguration.getNodeName() != null
                ? nodeConfiguration.getNodeName() : nodeMain.getDefaultNodeName();
        URI masterUri = nodeConfiguration.getMasterUri();
        if (masterUri == null) {
            throw new IllegalArgumentException("The node configuration has no master URI");
        }
        InProcessNode node = new InProcessNode(masterUri, name.toGlobal(), nodeMain, this);
        synchronized (nodes) {
            nodes.add(node);
        }
        Thread thread = new Thread(() -> {
            try {
                nodeMain.onStart(node);
            } catch (Throwable t) {
                nodeMain.onError(node, t);
            }
        }, name + " start");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void shutdownNodeMain(NodeMain nodeMain) {
        List<InProcessNode> matching = new ArrayList<>();
        synchronized (nodes) {
            for (InProcessNode node : nodes) {
                if (node.nodeMain == nodeMain) {
                    matching.add(node);
                }
            }
        }
        for (InProcessNode node : matching) {
            end(node);
        }
    }

    @Override
    public void shutdown() {
        List<InProcessNode> all;
        synchronized (nodes) {
            all = new ArrayList<>(nodes);
        }
        for (InProcessNode node : all) {
            end(node);
        }
    }

    /** Ends the node's endpoints, then calls onShutdown and onShutdownComplete; later calls do nothing. */
    void end(InProcessNode node) {
        synchronized (nodes) {
            nodes.remove(node);
        }
        if (!node.close()) {
            return;
        }
        try {
            node.nodeMain.onShutdown(node);
            node.nodeMain.onShutdownComplete(node);
        } catch (RuntimeException e) {
            node.nodeMain.onError(node, e);
        }
    }
}
