/*
 * Callback for the result of a goal: success, or failure with the actionlib status code.
 */
package com.ixtator.listener;

public interface OnGoalPoseListener {
    void onSuccess();

    void onFailure(byte result);
}
