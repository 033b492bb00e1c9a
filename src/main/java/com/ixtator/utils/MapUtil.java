/*
 * Starts one ROS node for each map operation (save, rename, delete, list, publish) and relays the
 * outcome to a caller's OnCallbackListener. setNodeConfiguration must run first. Each operation
 * builds a fresh MapManager and hands it to the stored NodeMainExecutor with the stored
 * NodeConfiguration, given a node name for that operation. Before executing the node, each
 * operation sets a function string and the map name or id it needs, and registers a StatusCallback
 * that forwards timeout, failure and success unchanged. Results therefore arrive later through the
 * listener rather than as return values.
 */
package com.ixtator.utils;

import com.ixtator.listener.OnCallbackListener;

import org.ros.exception.RemoteException;
import org.ros.internal.message.Message;
import org.ros.node.NodeConfiguration;
import org.ros.node.NodeMainExecutor;
import org.ros.node.service.ServiceResponseListener;

import world_canvas_msgs.MapListEntry;
import world_canvas_msgs.RenameMapResponse;

public class MapUtil {

    /**
     * Holds the manager from the latest operation only; every call overwrites it with a new
     * instance.
     */
    private MapManager mapManager;
    private NodeMainExecutor nodeMainExecutor;
    private NodeConfiguration nodeConfiguration;

    /**
     * Both fields stay null until this runs, and every operation below dereferences them, so call
     * this before any of them.
     */
    public void setNodeConfiguration(NodeMainExecutor nodeMainExecutor, NodeConfiguration nodeConfiguration){
        this.nodeMainExecutor = nodeMainExecutor;
        this.nodeConfiguration = nodeConfiguration;
    }

    public void saveMap(String name, final OnCallbackListener listener){
        // Any exception raised while building or starting the node, including one from a
        // configuration that was never set, is reported through listener.onFailure instead of
        // being thrown to the caller.
        try{
            mapManager = new MapManager();
            // An empty name leaves the map name unset on the manager; a null name fails this check
            // and is passed on to setMapName.
            if (!"".equals(name)){
                mapManager.setMapName(name);
            }
            mapManager.setFunction("save");
            mapManager.registerCallback(new MapManager.StatusCallback() {
                @Override
                public void timeoutCallback() {
                    listener.onTimeout();
                }

                @Override
                public void onFailureCallback(Exception e) {
                    listener.onFailure(e);
                }

                @Override
                public void onSuccessCallback(Message message) {
                    listener.onSuccess(message);
                }
            });
            // Executing is the last step, so the function, name and callback are all in place
            // before the node starts.
            nodeMainExecutor.execute(mapManager, nodeConfiguration.setNodeName("android/save_map"));
        }catch (Exception e){
            listener.onFailure(e);
        }
    }

    public void renameMap(String name, final String mapId, final OnCallbackListener listener){
        try{
            mapManager = new MapManager();
            mapManager.setFunction("rename");
            mapManager.setMapId(mapId);
            mapManager.setMapName(name);
            mapManager.registerCallback(new MapManager.StatusCallback() {
                @Override
                public void timeoutCallback() {
                    listener.onTimeout();
                }

                @Override
                public void onFailureCallback(Exception e) {
                    listener.onFailure(e);
                }

                @Override
                public void onSuccessCallback(Message message) {
                    listener.onSuccess(message);
                }
            });
            // A second result path is registered for the rename service reply, so
            // listener.onSuccess may receive a RenameMapResponse here as well as a Message from
            // the status callback; code that inspects the result needs to handle both types.
            mapManager.setRenameService(new ServiceResponseListener<RenameMapResponse>() {
                @Override
                public void onFailure(RemoteException e) {
                    listener.onFailure(e);
                }

                @Override
                public void onSuccess(RenameMapResponse msg) {
                    listener.onSuccess(msg);
                }
            });
            nodeMainExecutor.execute(mapManager, nodeConfiguration.setNodeName("ixtator/rename_map"));
        }catch (Exception e){
            listener.onFailure(e);
        }
    }

    public void deleteMap(final String name, final OnCallbackListener listener){
        try{
            mapManager = new MapManager();
            mapManager.setFunction("delete");
            // The name argument is stored as the map id, not as a map name, so callers pass the id
            // of the map to delete.
            mapManager.setMapId(name);
            mapManager.registerCallback(new MapManager.StatusCallback() {
                @Override
                public void timeoutCallback() {
                    listener.onTimeout();
                }

                @Override
                public void onFailureCallback(Exception e) {
                    listener.onFailure(e);
                }

                @Override
                public void onSuccessCallback(Message message) {
                    listener.onSuccess(message);
                }
            });
            nodeMainExecutor.execute(mapManager, nodeConfiguration.setNodeName("ixtator/delete_map"));
        }catch (Exception e){
            listener.onFailure(e);
        }
    }

    /**
     * Unlike save, rename and delete, the list and publish operations have no try block, so
     * exceptions from building or executing the node reach the caller instead of the listener.
     */
    public void showMapList(final OnCallbackListener listener){
        mapManager = new MapManager();
        mapManager.setFunction("list");
        mapManager.registerCallback(new MapManager.StatusCallback() {
            @Override
            public void timeoutCallback() {
                listener.onTimeout();
            }

            @Override
            public void onFailureCallback(Exception e) {
                listener.onFailure(e);
            }

            @Override
            public void onSuccessCallback(Message message) {
                listener.onSuccess(message);
            }
        });
        nodeMainExecutor.execute(mapManager, nodeConfiguration.setNodeName("ixtator/list_maps"));
    }

    public void showMapView(MapListEntry map, final OnCallbackListener listener){
        mapManager = new MapManager();
        mapManager.setFunction("publish");
        // Only the entry's map id is used; a null entry throws before any node is started.
        mapManager.setMapId(map.getMapId());
        mapManager.registerCallback(new MapManager.StatusCallback() {
            @Override
            public void timeoutCallback() {
                listener.onTimeout();
            }

            @Override
            public void onFailureCallback(Exception e) {
                listener.onFailure(e);
            }

            @Override
            public void onSuccessCallback(Message response) {
                listener.onSuccess(response);
            }
        });
        nodeMainExecutor.execute(mapManager, nodeConfiguration.setNodeName("ixtator/publish_map"));
    }
}
