package org.ros.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ros.node.LocalNodeMainExecutor;
import org.ros.node.NodeConfiguration;
import org.ros.node.NodeMain;
import org.ros.node.NodeMainExecutor;

/**
 * The Android service that runs the ROS nodes. BaseService and OriginService bind it, set the
 * master URI and hand it their nodes; it keeps running while they rebind.
 */
public class NodeMainExecutorService extends Service implements NodeMainExecutor {

    private static final String TAG = NodeMainExecutorService.class.getSimpleName();

    private final IBinder binder = new LocalBinder();
    private final NodeMainExecutor nodeMainExecutor = new LocalNodeMainExecutor();
    private final List<NodeMainExecutorServiceListener> listeners =
            new CopyOnWriteArrayList<NodeMainExecutorServiceListener>();
    private volatile URI masterUri;
    private volatile String rosHostname;

    /**
     * Hands the bound client this service.
     */
    public class LocalBinder extends Binder {
        public NodeMainExecutorService getService() {
            return NodeMainExecutorService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void execute(NodeMain nodeMain, NodeConfiguration nodeConfiguration) {
        nodeMainExecutor.execute(nodeMain, nodeConfiguration);
    }

    @Override
    public void shutdownNodeMain(NodeMain nodeMain) {
        nodeMainExecutor.shutdownNodeMain(nodeMain);
    }

    /**
     * Stops every running node and keeps the service.
     */
    public void shutdownRosNode() {
        nodeMainExecutor.shutdown();
    }

    /**
     * Stops every node, tells each remaining listener and stops the service.
     */
    @Override
    public void shutdown() {
        Log.i(TAG, "shutdown");
        nodeMainExecutor.shutdown();
        for (NodeMainExecutorServiceListener listener : listeners) {
            listener.onShutdown(this);
        }
        stopSelf();
    }

    public void addListener(NodeMainExecutorServiceListener listener) {
        listeners.add(listener);
    }

    /**
     * Drops every listener, so that a deliberate shutdown tells nobody.
     */
    public void shutdownListener() {
        listeners.clear();
    }

    public URI getMasterUri() {
        return masterUri;
    }

    public void setMasterUri(URI masterUri) {
        this.masterUri = masterUri;
    }

    public String getRosHostname() {
        return rosHostname;
    }

    public void setRosHostname(String rosHostname) {
        this.rosHostname = rosHostname;
    }
}
