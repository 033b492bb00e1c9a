/*
 * Wraps calls to the std_srvs/Trigger service emergencybt_status in a ROS node and reports each
 * outcome through a StatusCallback as success, failure or timeout. onStart creates the service
 * client; until that succeeds, getEmergencyBtnStatus does nothing. Each request sets waitingFlag,
 * sends the call, then blocks the caller in waitFor while a pool thread polls the flag. The
 * response listener forwards a result only while the flag is set, and clearing it ends the wait.
 * registerCallback must be called before onStart or any request, because those paths call
 * statusCallback directly.
 */
package com.ixtator.service;

import android.os.AsyncTask;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.ros.exception.RemoteException;
import org.ros.exception.ServiceNotFoundException;
import org.ros.internal.message.Message;
import org.ros.namespace.GraphName;
import org.ros.node.AbstractNodeMain;
import org.ros.node.ConnectedNode;
import org.ros.node.service.ServiceClient;
import org.ros.node.service.ServiceResponseListener;

import std_srvs.TriggerRequest;
import std_srvs.TriggerResponse;

public class EmergencybtService extends AbstractNodeMain{
    private String serviceName;
    private ServiceClient<TriggerRequest, TriggerResponse> emergencybtService = null;
    private StatusCallback statusCallback;
    /**
     * Volatile because it is shared by the calling thread, the response listener and the polling
     * task.
     */
    private volatile boolean waitingFlag=false;

    public EmergencybtService(){
        serviceName = "emergencybt_status";
    }

    public void registerCallback(StatusCallback statusCallback){
        this.statusCallback=statusCallback;
    }

    @Override
    public GraphName getDefaultNodeName() {
        return GraphName.of("ixtator/emergencybt_status");
    }

    @Override
    public void onStart(ConnectedNode connectedNode) {
        if (connectedNode != null) {
            try {

                // If no provider is registered, the failure callback fires and the client stays
                // null, so later status requests silently do nothing.
                emergencybtService = connectedNode.newServiceClient(serviceName, "std_srvs/Trigger");

            } catch (ServiceNotFoundException e) {
                statusCallback.onFailureCallback(e);
            }

        }
    }

    /**
     * Blocks the calling thread for up to about 10 seconds while waiting for the reply.
     */
    public void getEmergencyBtnStatus(){
        if(emergencybtService != null) {

            final TriggerRequest request = emergencybtService.newMessage();

            // Set before the call, so that a reply that comes at once is not dropped.
            waitingFlag = true;
            emergencybtService.call(request, new ServiceResponseListener<TriggerResponse>() {
                @Override
                public void onSuccess(TriggerResponse response) {
                    if(waitingFlag){
                        clearWaitFor();
                        statusCallback.onSuccessCallback(response);
                    }
                }

                @Override
                public void onFailure(RemoteException e) {
                    if(waitingFlag){
                        clearWaitFor();
                        statusCallback.onFailureCallback(e);
                    }
                }
            });

            // waitFor returns true only when the listener cleared the flag in time. A timeout or
            // an interrupt gives false.
            if (!waitFor(10)) {
                // Cleared so that a reply after the timeout is dropped.
                clearWaitFor();
                statusCallback.timeoutCallback();
            }
        }
    }

    private void clearWaitFor() {
        waitingFlag = false;
    }

    private boolean waitFor(final int timeout) {
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {

                int count = 0;
                // With timeout 10 this gives 10 * 1000 / 200 = 50 polls of 200 ms. If the flag is
                // already clear, the loop is skipped and true returns at once. After a timeout the
                // caller clears the flag, so this loop ends after its next sleep and its result
                // goes unused.
                int timeout_count = timeout * 1000 / 200;

                while (waitingFlag) {
                    try {
                        Thread.sleep(200);

                    } catch (InterruptedException e) {
                        return false;
                    }

                    if (count >= timeout_count) {
                        return false;
                    }
                    count++;
                }

                return true;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        try {

            // get waits at most timeout seconds, which ends the wait before the poll count can run
            // out. Every exception below maps to false, so it is reported as a timeout.
            return asyncTask.get(timeout, TimeUnit.SECONDS);

        } catch (InterruptedException e) {
            return false;
        } catch (ExecutionException e) {
            return false;
        } catch (TimeoutException e) {
            return false;
        }
    }

    /**
     * The response arrives as a plain Message, so a receiver must cast it to TriggerResponse to
     * read it.
     */
    public interface StatusCallback {

        void timeoutCallback();

        void onSuccessCallback(Message response);

        void onFailureCallback(Exception e);
    }
}
