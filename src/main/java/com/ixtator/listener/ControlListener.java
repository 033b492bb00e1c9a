/*
 * Callback interface for translate, rotate, zoom and double-tap gestures, each with its screen
 * coordinates.
 */
package com.ixtator.listener;

public interface ControlListener {
    void onTranslate(float distanceX, float distanceY);

    void onRotate(float x, float y, double angle);

    void onZoom(float x, float y, float scale);

    void onDoubleTap(float x, float y);
}
