package com.ixtator.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends commands to the robot's HTTP control server.
 */
public class HttpRosUtil {

    private static final String TAG = HttpRosUtil.class.getSimpleName();
    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * Sends the request with the HTTP verb method off the main thread, then posts a Message whose
     * what is msgCode to handler. arg1 holds the HTTP status, 0 when no reply came; obj holds the
     * reply body for status 200, otherwise the IOException that tells the failure.
     */
    public static void httpConnect(final String url, final String method, final Handler handler, final int msgCode) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Message message = Message.obtain(handler, msgCode);
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    message.arg1 = connection.getResponseCode();
                    if (message.arg1 != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + message.arg1 + " from " + url);
                    }
                    message.obj = read(connection.getInputStream());
                } catch (IOException e) {
                    message.obj = e;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                handler.sendMessage(message);
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
