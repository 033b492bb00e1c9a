/*
 * Callback for a task: success, or failure with the exception that caused it.
 */
package com.ixtator.listener;

public interface OnTaskListener {
    void onSuccess();

    void onFailure(Exception exception);
}
