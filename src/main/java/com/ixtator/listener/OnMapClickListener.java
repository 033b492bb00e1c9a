/*
 * Callback for a map click: whether it was a long click, and the clicked pose.
 */
package com.ixtator.listener;

import com.ixtator.bean.RobotPose;

public interface OnMapClickListener {
    void onClicked(boolean isLongClicked, RobotPose clickPose);
}
