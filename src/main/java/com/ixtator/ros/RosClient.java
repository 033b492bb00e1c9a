/*
 * Checks whether a ROS master answers at a given IP on port 11311 and, if it does, saves its URI
 * and IP in the app's private preferences. Constructing a RosClient starts a MasterClientTask at
 * once. The lookup runs in doInBackground, off the main thread. onPostExecute then either writes
 * the preferences and calls listener.onSuccess, or passes the caught exception to
 * listener.onFailure.
 */
package com.ixtator.ros;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.ixtator.listener.OnTaskListener;

import java.net.URI;

import org.ros.internal.node.client.MasterClient;
import org.ros.namespace.GraphName;

public class RosClient {

    public RosClient(Context context, String ip, OnTaskListener listener) {

        MasterClientTask task = new MasterClientTask(context, ip, listener);
        task.execute();
    }

    class MasterClientTask extends AsyncTask<Void, Integer, Boolean> {

        private static final String PREFS_KEY_NAME = "URI_KEY";
        private Context context;
        private OnTaskListener listener;
        private String uri;
        private String ip;
        private Exception exception;

        public MasterClientTask(Context context, String ip, OnTaskListener listener) {
            this.context = context;
            this.listener = listener;
            this.ip = ip;
            // The port is fixed at 11311 with a trailing slash, and ip is not checked here. A
            // malformed value shows up later as the exception caught in doInBackground.
            this.uri = "http://" + ip + ":11311/";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                MasterClient masterClient = new MasterClient(new URI(this.uri));
                // The returned URI is thrown away; the call serves only as a reachability probe.
                // Any exception from it, or from building the URI above, marks the task as failed.
                masterClient.getUri(GraphName.of("ixtator/android_client"));
                return true;

            } catch (Exception e) {
                // Kept in a field so that onPostExecute can hand it to the listener.
                exception = e;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                SharedPreferences prefs = context.getSharedPreferences("pathgo_ros_client", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(PREFS_KEY_NAME, uri);
                edit.putString("master_ip", ip);
                // commit writes synchronously, so the saved URI and IP are already stored when
                // onSuccess runs.
                edit.commit();
                listener.onSuccess();
            } else {

                listener.onFailure(exception);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }
}
