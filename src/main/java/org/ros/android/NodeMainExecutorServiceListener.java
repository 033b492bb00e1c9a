package org.ros.android;

/**
 * Told when NodeMainExecutorService shuts down.
 */
public interface NodeMainExecutorServiceListener {

    void onShutdown(NodeMainExecutorService nodeMainExecutorService);
}
