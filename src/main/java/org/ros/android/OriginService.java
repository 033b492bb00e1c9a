/*
 * Starts and binds the ROS node executor service, sets its master URI, and passes it to subclasses
 * through init(NodeMainExecutor) on a background thread. The constructor binds at once. When the
 * connection arrives, the service is stored, a custom URI is applied if one was given, and init
 * runs either directly or after a master URI is built from the saved host. Each bind records the
 * current context in contextList, and unbindNodeMainExecutorService uses that list to decide
 * whether to rebind through another context or shut the service down. Methods that touch
 * nodeMainExecutorService need the connection to exist first.
 */
package org.ros.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.google.common.base.Preconditions;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.ros.address.InetAddressFactory;
import org.ros.exception.RosRuntimeException;
import org.ros.node.NodeMainExecutor;

public abstract class OriginService {
     private final String notificationTicker;
     private final String notificationTitle;

    private static final String TAG = OriginService.class.getSimpleName();
    private static final int MASTER_CHOOSER_REQUEST_CODE = 0;

    /**
     * Assigned only in onServiceConnected, so it is null before the first connection.
     */
    protected NodeMainExecutorService nodeMainExecutorService;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private ServiceConnection nodeMainExecutorServiceConnection;
    /**
     * The context used for binding and broadcasting; unbindNodeMainExecutorService may replace it
     * with another entry from contextList.
     */
    private Context context;
    private boolean isBind = false;
    /**
     * Gains one entry per bind call on this instance, so the same context can appear more than
     * once.
     */
    private List<Context> contextList = new ArrayList<Context>();

    private final class NodeMainExecutorServiceConnection implements ServiceConnection {


        /**
         * Applied on every connection through this object, before the saved-host fallback.
         */
        private URI customMasterUri;

        public NodeMainExecutorServiceConnection(URI customMasterUri) {
            this.customMasterUri = customMasterUri;
        }

        /*
         * 此方法执行在主线程中
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            nodeMainExecutorService = ((NodeMainExecutorService.LocalBinder) binder).getService();
            Log.e(TAG, "nodeService-----" + nodeMainExecutorService.toString());

            // Setting the URI first makes getMasterUri() non-null below, so init() runs without
            // reading preferences.
            if (customMasterUri != null) {
                nodeMainExecutorService.setMasterUri(customMasterUri);
                nodeMainExecutorService.setRosHostname(getDefaultHostAddress());
            }

            nodeMainExecutorService.addListener(new NodeMainExecutorServiceListener() {
                @Override
                public void onShutdown(NodeMainExecutorService nodeMainExecutorService) {
                }
            });

            // The saved master host is read from "pathgo_ros_client", where RosClient saves it.
            // An empty value leaves the node uninitialised.
            if (OriginService.this.getMasterUri() == null) {
                sharedPreferences = context.getSharedPreferences("pathgo_ros_client", Context.MODE_PRIVATE);
                editor = sharedPreferences.edit();
                String rosUrl = sharedPreferences.getString("master_ip", "");
                if (!"".equals(rosUrl)) {
                    initRosMaster(rosUrl);
                } else {
                    Log.i(TAG, "cannot get url from SharedPreferences...");
                }
            } else {
                OriginService.this.init();
            }
        }

        /**
         * Disconnection is not handled here, so nodeMainExecutorService keeps its last reference.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    protected OriginService(final Context context) {
        this(null, context);
    }

    protected OriginService(final URI customMasterUri, final Context context) {
        this.notificationTicker = "EAIGO";
        this.notificationTitle = "EAIGO";
        this.context = context;
        if (nodeMainExecutorServiceConnection == null) {
            nodeMainExecutorServiceConnection = new NodeMainExecutorServiceConnection(customMasterUri);
        }
        // Binding from the constructor starts before any subclass field initialisers run; the
        // connection callback arrives later on the main thread.
        bindNodeMainExecutorService();
    }

    protected abstract void init(NodeMainExecutor nodeMainExecutor);

    /**
     * Starts the service before binding so it outlives this binding, then records the context that
     * was used.
     */
    protected void bindNodeMainExecutorService() {
        Intent intent = new Intent(context, NodeMainExecutorService.class);
        intent.setAction("org.ros.android.ACTION_START_NODE_RUNNER_SERVICE");
        intent.putExtra("org.ros.android.EXTRA_NOTIFICATION_TICKER", notificationTicker);
        intent.putExtra("org.ros.android.EXTRA_NOTIFICATION_TITLE", notificationTitle);
        context.startService(intent);
        Log.e(TAG,"----bindNodeMainExecutorService");
        // isBind holds the result of bindService; false means the system refused the bind.
        isBind = context.bindService(intent, nodeMainExecutorServiceConnection, Context.BIND_AUTO_CREATE);
        contextList.add(context);
        Log.e(TAG, "context-----" + context.toString());
    }

    /**
     * Removes the current context, then rebinds through the last entry if more than one remains;
     * otherwise it shuts the service down. With three entries, one removal leaves two, so it
     * rebinds. With two, one removal leaves one, so the service is shut down.
     */
    public void unbindNodeMainExecutorService(){
        Log.e(TAG,"----unbindNodeMainExecutorService");
        Log.e(TAG, "context1111-----" + context.toString());
        Log.e(TAG,"contextList-----"+contextList.size());
        context.unbindService(nodeMainExecutorServiceConnection);
        isBind = false;
        // List.remove drops only the first matching entry, so duplicates from repeated binds stay
        // in the list.
        contextList.remove(context);
        if (contextList.size()>1){
            Intent intent = new Intent(context, NodeMainExecutorService.class);
            intent.setAction("org.ros.android.ACTION_START_NODE_RUNNER_SERVICE");
            intent.putExtra("org.ros.android.EXTRA_NOTIFICATION_TICKER", notificationTicker);
            intent.putExtra("org.ros.android.EXTRA_NOTIFICATION_TITLE", notificationTitle);
            // Adopting this context means later unbinds and broadcasts go through it.
            context = contextList.get(contextList.size() - 1);
            isBind = context.bindService(intent, nodeMainExecutorServiceConnection, Context.BIND_AUTO_CREATE);
        }else {
                // Requires a prior connection, since nodeMainExecutorService is dereferenced here.
                nodeMainExecutorService.shutdown();
            }
        Log.e(TAG, "context2222-----" + context.toString());
        }

     /**
      * This forgets all tracked contexts and unbinds only while a bind is held. The service
      * is shut down regardless, so it must already be connected.
      */
     public void shutdownRosService(){
        // After the list is cleared, a later unbindNodeMainExecutorService finds no other contexts
        // and shuts down.
        contextList.clear();
        if(isBind) {
            context.unbindService(nodeMainExecutorServiceConnection);
            isBind = false;
        }
        nodeMainExecutorService.shutdown();
    }

    /**
     * Runs shutdownRosNode on an AsyncTask worker thread; the service must already be connected.
     */
    public void closeRosNodeService() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                nodeMainExecutorService.shutdownRosNode();
                return null;
            }
        }.execute();
    }

    /**
     * Hands the connected service to init(NodeMainExecutor) on a worker thread.
     */
    protected void init() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                init(nodeMainExecutorService);
                return null;
            }
        }.execute();
    }

    public void startMasterChooser() {
        if (getMasterUri() != null) {
            return;
        }
    }


    /**
     * checkNotNull throws NullPointerException until the service has connected, so callers outside
     * the connection callback must wait for it.
     */
    public URI getMasterUri() {
        Preconditions.checkNotNull(nodeMainExecutorService);
        return nodeMainExecutorService.getMasterUri();
    }

    public String getRosHostname() {
        Preconditions.checkNotNull(nodeMainExecutorService);
        return nodeMainExecutorService.getRosHostname();
    }

    /**
     * Broadcasts that initialisation is starting, sets the hostname from the device's non-loopback
     * address, points the service at the master on the standard port and initialises the subclass
     * off the main thread.
     */
    private void initRosMaster(final String rosUrl){
        Intent intent =new Intent() ;
        // The action and extra names differ from those in BaseService, so receivers of one class's
        // start broadcast do not get the other's.
        intent.setAction("COM.HAHA.ROS.INIT.START");
        intent.putExtra("rosStartInit",true);
        context.sendBroadcast(intent);//发送广播 这里要先注册广播接收者

        String networkInterfaceName = "";
        String host;

        if (networkInterfaceName == null || networkInterfaceName.equals("")){
            host = getDefaultHostAddress();
        } else {
            try {
                NetworkInterface networkInterface = NetworkInterface.getByName(networkInterfaceName);
                host = InetAddressFactory.newNonLoopbackForNetworkInterface(networkInterface).getHostAddress();
            } catch (SocketException e) {
                throw new RosRuntimeException(e);
            }
        }

        nodeMainExecutorService.setRosHostname(host);
        URI uri;
        try {
            uri = new URI("http://" + rosUrl + ":11311");
        } catch (URISyntaxException e) {
            throw new RosRuntimeException(e);
        }

        nodeMainExecutorService.setMasterUri(uri);

        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                init(nodeMainExecutorService);
                return null;
            }
        }.execute();
    }

    /**
     * Shared by both connection paths, so the node advertises one address.
     */
    private String getDefaultHostAddress() {
        return InetAddressFactory.newNonLoopback().getHostAddress();
    }

}
