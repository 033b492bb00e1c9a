/*
 * Callback that receives a ROS message on success, or an exception or a timeout.
 */
package com.ixtator.listener;

import org.ros.internal.message.Message;

public interface OnCallbackListener {
    void onSuccess(Message message);

    void onFailure(Exception exception);

    void onTimeout();
}
