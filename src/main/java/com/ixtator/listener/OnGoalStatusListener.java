/*
 * Callback that receives one goal status byte as its result.
 */
package com.ixtator.listener;

public interface OnGoalStatusListener {
    void onStatusResult(byte result);
}
