/*
 * Calls one map-store service once. The setters fix the function, map name, map id and listeners
 * before the node is executed. Then onStart, on the node's thread, opens a client, fills the
 * request, waits up to 10 seconds and reports one outcome before shutting the node down. The
 * outcome goes to the StatusCallback as success, failure or timeout. When a rename listener is
 * set, a RenameMapResponse or a rename failure goes to that listener instead. onStart blocks its
 * thread until the reply comes or the time runs out.
 */
package com.ixtator.utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.ros.exception.RemoteException;
import org.ros.exception.ServiceNotFoundException;
import org.ros.internal.message.Message;
import org.ros.namespace.GraphName;
import org.ros.node.AbstractNodeMain;
import org.ros.node.ConnectedNode;
import org.ros.node.service.ServiceClient;
import org.ros.node.service.ServiceResponseListener;

import world_canvas_msgs.DeleteMapRequest;
import world_canvas_msgs.PublishMapRequest;
import world_canvas_msgs.RenameMapRequest;
import world_canvas_msgs.RenameMapResponse;
import world_canvas_msgs.SaveMapRequest;

/**
 * Node that calls one service of the robot's map store when it starts: "save" (save_map),
 * "rename" (rename_map), "delete" (delete_map), "list" (list_maps) or "publish" (publish_map).
 * It reports through StatusCallback as the service nodes do, then shuts its node down.
 */
public class MapManager extends AbstractNodeMain {

    private static final String TAG = MapManager.class.getSimpleName();
    /**
     * Upper bound on onStart's wait for a reply; a reply that comes later is dropped.
     */
    private static final int TIMEOUT_SECONDS = 10;

    private String function;
    /**
     * Empty by default, so a save or rename without setMapName sends an empty name; mapId below
     * defaults the same way.
     */
    private String mapName = "";
    private String mapId = "";
    /**
     * Must be registered before the node starts, since every outcome not routed to the rename
     * listener, including a timeout, is delivered here.
     */
    private StatusCallback statusCallback;
    private ServiceResponseListener<RenameMapResponse> renameListener;

    public void setFunction(String function) {
        this.function = function;
    }

    /**
     * A null name is sent as an empty name.
     */
    public void setMapName(String mapName) {
        this.mapName = mapName == null ? "" : mapName;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId == null ? "" : mapId;
    }

    public void registerCallback(StatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    /**
     * The rename reply and its failure go to this listener instead of the status callback.
     */
    public void setRenameService(ServiceResponseListener<RenameMapResponse> renameListener) {
        this.renameListener = renameListener;
    }

    @Override
    public GraphName getDefaultNodeName() {
        return GraphName.of("ixtator/map_manager");
    }

    @Override
    public void onStart(ConnectedNode connectedNode) {
        String service;
        String type;
        // The function must be set before the node starts, because a switch on a null string
        // throws NullPointerException; any value other than the four listed, such as "publish" or
        // a misspelling, selects publish_map.
        switch (function) {
            case "save":
                service = "save_map";
                type = "world_canvas_msgs/SaveMap";
                break;
            case "rename":
                service = "rename_map";
                type = "world_canvas_msgs/RenameMap";
                break;
            case "delete":
                service = "delete_map";
                type = "world_canvas_msgs/DeleteMap";
                break;
            case "list":
                service = "list_maps";
                type = "world_canvas_msgs/ListMaps";
                break;
            default:
                service = "publish_map";
                type = "world_canvas_msgs/PublishMap";
                break;
        }
        ServiceClient<Message, Message> client;
        try {
            // When the service cannot be found, the failure is reported straight away and the node
            // shuts down without any timeout callback.
            client = connectedNode.newServiceClient(service, type);
        } catch (ServiceNotFoundException e) {
            statusCallback.onFailureCallback(e);
            connectedNode.shutdown();
            return;
        }
        // Each request type gets only the fields it has: save takes the name, rename the id and
        // new name, and delete and publish the id; a list request is sent as created.
        Message request = client.newMessage();
        if (request instanceof SaveMapRequest) {
            ((SaveMapRequest) request).setMapName(mapName);
        } else if (request instanceof RenameMapRequest) {
            ((RenameMapRequest) request).setMapId(mapId);
            ((RenameMapRequest) request).setNewName(mapName);
        } else if (request instanceof DeleteMapRequest) {
            ((DeleteMapRequest) request).setMapId(mapId);
        } else if (request instanceof PublishMapRequest) {
            ((PublishMapRequest) request).setMapId(mapId);
        }

        // Only the first of reply, failure and timeout is reported.
        final AtomicBoolean waiting = new AtomicBoolean(true);
        final CountDownLatch answered = new CountDownLatch(1);
        client.call(request, new ServiceResponseListener<Message>() {
            @Override
            public void onSuccess(Message response) {
                if (waiting.compareAndSet(true, false)) {
                    // Success is routed by response type: with a rename listener set, a
                    // RenameMapResponse goes to it and any other reply goes to the status
                    // callback.
                    if (renameListener != null && response instanceof RenameMapResponse) {
                        renameListener.onSuccess((RenameMapResponse) response);
                    } else {
                        statusCallback.onSuccessCallback(response);
                    }
                    answered.countDown();
                }
            }

            @Override
            public void onFailure(RemoteException e) {
                if (waiting.compareAndSet(true, false)) {
                    // Failures are routed by the function instead, since a RemoteException carries
                    // no response type; for example, function "rename" with a listener set sends
                    // the failure to the listener.
                    if (renameListener != null && "rename".equals(function)) {
                        renameListener.onFailure(e);
                    } else {
                        statusCallback.onFailureCallback(e);
                    }
                    answered.countDown();
                }
            }
        });
        try {
            // Returns on the first countDown or after 10 seconds; its result is not checked,
            // because the flag below decides what is reported.
            answered.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; if no answer came yet, the check below then reports a
            // timeout at once.
            Thread.currentThread().interrupt();
        }
        // Competes for the same flag as the listeners, so a reply that arrives at this moment and
        // a timeout are never both reported.
        if (waiting.compareAndSet(true, false)) {
            statusCallback.timeoutCallback();
        }
        // Runs on every path after the client is made, whether the call was answered, failed or
        // timed out.
        connectedNode.shutdown();
    }

    /**
     * onFailureCallback gets a ServiceNotFoundException from onStart or a RemoteException from the
     * call.
     */
    public interface StatusCallback {

        /**
         * Called when no reply or failure came within 10 seconds, or when the wait was
         * interrupted.
         */
        void timeoutCallback();

        /**
         * Receives the service's reply message, for example a RenameMapResponse for rename when no
         * rename listener is set.
         */
        void onSuccessCallback(Message message);

        void onFailureCallback(Exception e);
    }
}
