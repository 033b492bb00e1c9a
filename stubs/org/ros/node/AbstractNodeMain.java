/* Stand-in for rosjava's AbstractNodeMain: a small in-process replacement written for this project. */

package org.ros.node;

/** A NodeMain whose callbacks, except getDefaultNodeName, do nothing. */
public abstract class AbstractNodeMain implements NodeMain {
    @Override
    public void onStart(ConnectedNode connectedNode) {
    }

    @Override
    public void onShutdown(Node node) {
    }

    @Override
    public void onShutdownComplete(Node node) {
    }

    @Override
    public void onError(Node node, Throwable throwable) {
    }
}
