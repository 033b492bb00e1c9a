/*
 * Starts and binds the ROS node executor service, points it at a master, and hands it to
 * subclasses through init(NodeMainExecutor). The constructor binds at once. When the binding
 * connects, the inner connection stores the service in nodeService and registers a listener that
 * broadcasts on node shutdown. It then either uses the master URI already present or builds one
 * from the saved master host. Every later call that touches nodeService (init, getMasterUri and
 * the shutdown methods) needs that connection to have happened first, and other components learn
 * of progress and teardown only through broadcasts.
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

import org.ros.address.InetAddressFactory;
import org.ros.exception.RosRuntimeException;
import org.ros.node.NodeMainExecutor;

public abstract class BaseService{
    private final String notificationTicker;
    private final String notificationTitle;

    private static final String TAG = BaseService.class.getSimpleName();

    /**
     * Null until onServiceConnected runs; methods that dereference it assume the bind has already
     * completed.
     */
    protected NodeMainExecutorService nodeService;
    protected Context context;
    /**
     * The unbind methods reset this to null, and the bind methods then recreate it without a
     * custom URI, so only the first bind can carry one.
     */
    private ServiceConnection nodeServiceConnection = null;
    private SharedPreferences sharedPreferences;
    /**
     * Holds the boolean returned by the last bindService call, so shutdownRosService unbinds only
     * when a bind was accepted.
     */
    private boolean isBind = false;

    /**
     * Android delivers its callbacks on the main thread; the URI it holds is applied before any
     * fallback to saved preferences.
     */
    private final class NodeServiceConnection implements ServiceConnection{

        private URI uri;
        private NodeMainExecutorServiceListener serviceListener;

        public NodeServiceConnection(final URI uri) {
            this.uri = uri;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            nodeService = ((NodeMainExecutorService.LocalBinder)binder).getService();

            // A supplied URI is set before the check below, so getMasterUri() is non-null and
            // init() runs directly instead of reading preferences.
            if (uri != null){
                nodeService.setMasterUri(uri);
                nodeService.setRosHostname(getDefaultHostAddress());
            }

            serviceListener = new NodeMainExecutorServiceListener(){
                @Override
                public void onShutdown(NodeMainExecutorService nodeMainExecutorService) {
                    Intent intent = new Intent();//创建Intent对象
                    intent.setAction("COM.EAI.ROS.NODEMAIN.SHUTDOWN");
                    intent.putExtra("isNodeShutdown",true);
                    context.sendBroadcast(intent);//发送广播 这里要先注册广播接收者
                }
            };

            nodeService.addListener(serviceListener);

            // Without a master URI, the host saved under master_ip is used; an empty string means
            // nothing was saved, and the node stays uninitialised until a later connection finds a
            // value.
            if (BaseService.this.getMasterUri() == null){
                sharedPreferences = context.getSharedPreferences("pathgo_ros_client", Context.MODE_PRIVATE);
                String rosUrl = sharedPreferences.getString("master_ip","");
                if (!"".equals(rosUrl)) {
                    initRosMaster(rosUrl);
                } else {
                    Log.i(TAG,"cannot get url from SharedPreferences ...");
                }
            }else{
                init();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            nodeService.shutdownListener();
            serviceListener = null;
            Intent intent =new Intent();
            intent.setAction("COM.EAI.ROS.SERVICE.DISCONNECTED");
            intent.putExtra("isDisconnected",true);
            context.sendBroadcast(intent);//发送广播 这里要先注册广播接收者
        }
    }

    protected BaseService(final Context context){
        this(null,context);
    }

    protected BaseService(final URI customMasterUri, final Context context) {
        this.notificationTicker = "EAIGO";
        this.notificationTitle = "EAIGO";
        this.context = context;

        if (nodeServiceConnection == null) {
            nodeServiceConnection = new NodeServiceConnection(customMasterUri);
        }
        // Binding from the constructor starts before any subclass field initialisers run; the
        // connection callback arrives later on the main thread.
        bindStartNodeService();
    }

    protected abstract void init(NodeMainExecutor nodeMainExecutor);

    protected void bindStartNodeService() {
        Intent intent = new Intent(context, NodeMainExecutorService.class);
        intent.setAction("org.ros.android.NodeMainExecutorService");
        intent.setPackage(context.getPackageName());
        intent.putExtra("org.ros.android.EXTRA_NOTIFICATION_TICKER", notificationTicker);
        intent.putExtra("org.ros.android.EXTRA_NOTIFICATION_TITLE", notificationTitle);
        // Starting as well as binding keeps the service running after this object unbinds from it.
        context.startService(intent);

        if (nodeServiceConnection == null)
            nodeServiceConnection = new NodeServiceConnection(null);

        // BIND_AUTO_CREATE creates the service if it is not running; the result is false when the
        // system cannot bind.
        isBind = context.bindService(intent, nodeServiceConnection, Context.BIND_AUTO_CREATE);
        Log.e(TAG,"-------bindStartNodeService-------");
    }

    /**
     * Binds without starting, for re-attaching to a service that is already running, for example
     * after unbindNodeService.
     */
    protected void bindNodeService(){
        Intent intent = new Intent(context, NodeMainExecutorService.class);
        intent.setAction("org.ros.android.NodeMainExecutorService");
        intent.setPackage(context.getPackageName());
        intent.putExtra("org.ros.android.EXTRA_NOTIFICATION_TICKER", notificationTicker);
        intent.putExtra("org.ros.android.EXTRA_NOTIFICATION_TITLE", notificationTitle);
        if (nodeServiceConnection == null)
            nodeServiceConnection = new NodeServiceConnection(null);
        isBind = context.bindService(intent, nodeServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Requires a prior connection, because nodeService is still used after unbinding; the listener
     * is shut down before the service itself.
     */
    protected void unbindStopNodeService(){
        context.unbindService(nodeServiceConnection);
        nodeServiceConnection = null;
        isBind = false;
        nodeService.shutdownListener();
        nodeService.shutdown();
    }

    /**
     * Only detaches; because bindStartNodeService also started the service, it keeps running.
     */
    protected void unbindNodeService(){
        context.unbindService(nodeServiceConnection);
        nodeServiceConnection = null;
        isBind = false;
    }

    /**
     * Keeps the connection object, so a later bindNodeService reuses it, custom URI included.
     */
    protected void shutdownRosService(){
        if(isBind){
            context.unbindService(nodeServiceConnection);
            isBind = false;
        }
        nodeService.shutdownListener();
        nodeService.shutdown();
    }

    /**
     * The node shutdown runs on an AsyncTask worker thread rather than on the caller's thread;
     * nodeService must already be connected.
     */
    protected void closeRosNodeService() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                nodeService.shutdownRosNode();
                return null;
            }
        }.execute();
    }

    /**
     * Runs the subclass's init(NodeMainExecutor) off the main thread, passing the connected
     * service as the executor.
     */
    protected void init(){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                init(nodeService);
                return null;
            }
        }.execute();
    }

    /**
     * Announces the start, sets the ROS hostname from the device's non-loopback address, then
     * builds the master URI on the standard port and initialises the subclass in the background.
     */
    private void initRosMaster(final String rosUrl){
        Intent intent =new Intent() ;
        intent.setAction("COM.EAI.ROS.INIT.START");
        intent.putExtra("rosInitStart",true);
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

        nodeService.setRosHostname(host);
        URI uri;
        try {
            uri = new URI("http://" + rosUrl + ":11311");
        } catch (URISyntaxException e) {
            throw new RosRuntimeException(e);
        }

        nodeService.setMasterUri(uri);

        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                init(nodeService);
                return null;
            }
        }.execute();
    }


    /**
     * Preconditions.checkNotNull throws NullPointerException when this is called before the
     * service connects.
     */
    protected URI getMasterUri() {
        Preconditions.checkNotNull(nodeService);
        return nodeService.getMasterUri();
    }

    protected String getRosHostname() {
        Preconditions.checkNotNull(nodeService);
        return nodeService.getRosHostname();
    }


    /**
     * Used on both the custom-URI path and the saved-host path, so both advertise the same
     * address.
     */
    private String getDefaultHostAddress() {
        return InetAddressFactory.newNonLoopback().getHostAddress();
    }

}
