/*
 * Keeps one shared RosService per process and uses it to start, track, restart and stop ROS nodes.
 * init receives the node executor and builds a public node configuration from a non-loopback host
 * address and getMasterUri. It then broadcasts that setup is done. Nodes started through
 * addRosNode are remembered in nodeMainList, so restartRosNode can stop and relaunch them. The
 * shutdown paths reset the static instance, so the next getRosServiceInstance call creates a fresh
 * service.
 */
package com.ixtator.ros;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.ros.address.InetAddressFactory;
import org.ros.android.BaseService;
import org.ros.node.NodeConfiguration;
import org.ros.node.NodeMain;
import org.ros.node.NodeMainExecutor;

/**
 * Pure Service implementation, only provide service handling logic
 * */
public class RosService extends BaseService {

    private static final String TAG = RosService.class.getSimpleName();
    private static RosService rosService = null;

    protected RosService(Context context) {
        super(context);
    }

    /**
     * The lock covers only the null check and creation in getRosServiceInstance.
     */
    private static Object objLock = new Object();

    /**
     * The context matters only when a new instance is created. Later calls return the same object
     * and ignore their argument, until shutdownRosService or unbindStopNodeService sets rosService
     * back to null.
     */
    public static RosService getRosServiceInstance(Context context) {

        synchronized (objLock) {
            if (rosService == null) {
                rosService = new RosService(context);
            }
        }

        return rosService;

    }

    private NodeConfiguration nodeConfiguration;
    private NodeMainExecutor nodeMainExecutor;
    private List<NodeMain> nodeMainList = new ArrayList<>();

    @Override
    protected void init(NodeMainExecutor nodeMainExecutor) {

        this.nodeConfiguration = NodeConfiguration.newPublic(InetAddressFactory.newNonLoopback().getHostAddress(), getMasterUri());
        this.nodeMainExecutor = nodeMainExecutor;

        Intent intent = new Intent();
        // Receivers registered for this action learn that the executor and configuration are now
        // set, so addRosNode calls will take effect from then on.
        intent.setAction("COM.EAI.ROS.INIT.FINISHED");
        intent.putExtra("rosInitFinished", true);
        context.sendBroadcast(intent);

    }

    public void addRosNode(NodeMain nodeMain) {
        // Calls made before init are dropped, not queued. A node already in the list, by equals,
        // is not started twice.
        if (nodeMainExecutor != null && !nodeMainList.contains(nodeMain)) {

            nodeMainExecutor.execute(nodeMain, nodeConfiguration.setNodeName(nodeMain.getDefaultNodeName()));
            nodeMainList.add(nodeMain);
        }
    }

    public NodeMainExecutor getNodeMainExecutor() {
        return nodeMainExecutor;
    }

    public NodeConfiguration getNodeConfiguration() {
        return this.nodeConfiguration;
    }

    public void shutdownRosService() {
        super.shutdownRosService();
        rosService = null;
        nodeMainList.clear();
    }

    public void shutdownRosNode(NodeMain nodeMain) {
        nodeMainExecutor.shutdownNodeMain(nodeMain);
        nodeMainList.remove(nodeMain);
    }

    /**
     * All listed nodes are shut down before any is started again. Each is relaunched under its
     * default node name, and the list itself stays unchanged.
     */
    public void restartRosNode() {

        for (NodeMain nodeMain : nodeMainList) {
            nodeMainExecutor.shutdownNodeMain(nodeMain);
        }
        for (NodeMain nodeMain : nodeMainList) {
            nodeMainExecutor.execute(nodeMain, nodeConfiguration.setNodeName(nodeMain.getDefaultNodeName()));
        }
    }

    public void bindNodeService() {
        super.bindNodeService();
    }

    public void bindStartNodeService() {
        super.bindStartNodeService();
    }

    public void unbindNodeService() {
        super.unbindNodeService();
    }

    public void unbindStopNodeService() {
        super.unbindStopNodeService();
        rosService = null;
    }
}
