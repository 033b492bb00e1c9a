package com.ixtator.layer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.ixtator.listener.ControlListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ros.android.view.visualization.VisualizationView;
import org.ros.android.view.visualization.layer.DefaultLayer;
import org.ros.node.ConnectedNode;
import org.ros.node.Node;

/**
 * Turns touches into camera moves: a drag translates the camera, a two-finger turn rotates it
 * about the gesture point, a pinch zooms it about the gesture point, and a double tap is only
 * reported. Each gesture also goes to the listeners added with {@link #addListener}: onTranslate
 * with the finger's offset in pixels since the last event, onRotate with the midpoint of the two
 * fingers and the turn in radians (counter-clockwise on screen), onZoom with the pinch's focus and
 * its scale factor, onDoubleTap with the first tap's point. Touches that make none of these
 * gestures return false, so they stay free for the layers below.
 */
public class ControlLayer extends DefaultLayer {
    private static final String TAG = ControlLayer.class.getSimpleName();

    private final List<ControlListener> listeners = new CopyOnWriteArrayList<ControlListener>();

    /**
     * Created in onStart on the node's thread, which has no Looper, so they get a Handler on the
     * main looper for their tap timers. Null before onStart and after onShutdown.
     */
    private volatile GestureDetector gestureDetector;
    private volatile ScaleGestureDetector scaleGestureDetector;
    private volatile RotateDetector rotateDetector;

    /** Set by the detectors' callbacks while one event is handled. */
    private boolean used;

    public void addListener(ControlListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onStart(final VisualizationView view, ConnectedNode connectedNode) {
        Context context = view.getContext();
        Handler handler = new Handler(Looper.getMainLooper());
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX/Y is the last position minus the new one; the picture follows the
                // finger, so the offset is its negation (0 - d keeps a still axis at 0, not -0).
                float offsetX = 0 - distanceX;
                float offsetY = 0 - distanceY;
                view.getCamera().translate(offsetX, offsetY);
                for (ControlListener listener : listeners) {
                    listener.onTranslate(offsetX, offsetY);
                }
                used = true;
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                for (ControlListener listener : listeners) {
                    listener.onDoubleTap(e.getX(), e.getY());
                }
                used = true;
                return true;
            }
        }, handler);
        scaleGestureDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float focusX = detector.getFocusX();
                        float focusY = detector.getFocusY();
                        float factor = detector.getScaleFactor();
                        view.getCamera().zoom(focusX, focusY, factor);
                        for (ControlListener listener : listeners) {
                            listener.onZoom(focusX, focusY, factor);
                        }
                        used = true;
                        return true;
                    }
                }, handler);
        // Double-tap-and-drag zooming would compete with the double tap.
        scaleGestureDetector.setQuickScaleEnabled(false);
        rotateDetector = new RotateDetector(view);
    }

    @Override
    public void onShutdown(VisualizationView view, Node node) {
        gestureDetector = null;
        scaleGestureDetector = null;
        rotateDetector = null;
    }

    /**
     * Returns true when the event made a drag, turn, pinch or double tap; false otherwise and
     * before onStart.
     */
    @Override
    public boolean onTouchEvent(VisualizationView view, MotionEvent event) {
        GestureDetector gestures = gestureDetector;
        ScaleGestureDetector scales = scaleGestureDetector;
        RotateDetector rotations = rotateDetector;
        if (gestures == null || scales == null || rotations == null) {
            return false;
        }
        used = false;
        rotations.onTouchEvent(event);
        scales.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return used;
    }

    /**
     * Follows the angle of the line between the first two fingers down and rotates the camera by
     * each change, about the midpoint of the two fingers.
     */
    private final class RotateDetector {
        private final VisualizationView view;
        private int firstId = -1;
        private int secondId = -1;
        private double lastAngle;

        RotateDetector(VisualizationView view) {
            this.view = view;
        }

        void onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (event.getPointerCount() == 2) {
                        track(event, 0, 1);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    move(event);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    pointerUp(event);
                    break;
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    firstId = -1;
                    secondId = -1;
                    break;
                default:
                    break;
            }
        }

        private void track(MotionEvent event, int firstIndex, int secondIndex) {
            firstId = event.getPointerId(firstIndex);
            secondId = event.getPointerId(secondIndex);
            lastAngle = angle(event, firstIndex, secondIndex);
        }

        private void move(MotionEvent event) {
            if (firstId < 0) {
                return;
            }
            int first = event.findPointerIndex(firstId);
            int second = event.findPointerIndex(secondId);
            if (first < 0 || second < 0) {
                firstId = -1;
                secondId = -1;
                return;
            }
            double angle = angle(event, first, second);
            double delta = angle - lastAngle;
            // Keep the change in (-pi, pi], so crossing the +-pi line is a small turn.
            if (delta > Math.PI) {
                delta -= 2 * Math.PI;
            } else if (delta <= -Math.PI) {
                delta += 2 * Math.PI;
            }
            lastAngle = angle;
            if (delta == 0) {
                return;
            }
            float focusX = (event.getX(first) + event.getX(second)) / 2;
            float focusY = (event.getY(first) + event.getY(second)) / 2;
            view.getCamera().rotate(focusX, focusY, delta);
            for (ControlListener listener : listeners) {
                listener.onRotate(focusX, focusY, delta);
            }
            used = true;
        }

        /** A tracked finger lifting ends the turn. */
        private void pointerUp(MotionEvent event) {
            int upId = event.getPointerId(event.getActionIndex());
            if (upId == firstId || upId == secondId) {
                firstId = -1;
                secondId = -1;
            }
        }

        /** Angle of the line from the first to the second finger, counter-clockwise on screen. */
        private double angle(MotionEvent event, int first, int second) {
            return Math.atan2(event.getY(first) - event.getY(second), event.getX(second) - event.getX(first));
        }
    }
}
