/*
 * Drives a MapView with synthetic touch events and checks two things: the callbacks that a
 * ControlListener on the control layer receives, and where the view's Camera then puts the map.
 * The drag, pinch and double tap run in order on one view and one camera, so each step starts from
 * the camera state the step before it left. A second test draws each robot and pose shape into a
 * GL recorder and multiplies the glScalef factors it logs.
 */
package com.ixtator.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.ixtator.layer.LayerTestBase;
import com.ixtator.listener.ControlListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ros.android.view.visualization.Camera;
import org.ros.android.view.visualization.shape.Shape;
import org.ros.rosjava_geometry.Vector3;

/**
 * Robolectric lets MotionEvent and the view run on the JVM without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest extends LayerTestBase {
    /** A two-finger event (action with pointer index 1 for POINTER_DOWN/UP) at (x0, 960) and (x1, 960). */
    private void pinch(int action, float x0, float x1) {
        PointerProperties[] properties = {new PointerProperties(), new PointerProperties()};
        PointerCoords[] coords = {new PointerCoords(), new PointerCoords()};
        for (int i = 0; i < 2; i++) {
            // Ids equal array indices, so pointer index 1 in the action is the finger with id 1,
            // the one at x1.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = 960;
        }
        // The event time grows by 20 ms per call, so successive events stay strictly ordered in
        // time.
        MotionEvent event = MotionEvent.obtain(downTime, time += 20, action, 2, properties, coords, 0, 0, 1, 1,
                0, 0, 0, 0);
        view.onTouchEvent(event);
        // recycle hands the event back to Android's pool, so nothing may use it after this line.
        event.recycle();
    }

    /**
     * Formats a camera-frame point as the x,y string the assertions compare; z is dropped.
     */
    private static String at(Vector3 point) {
        return xy(point.getX(), point.getY());
    }

    /** Drag, pinch and double tap; updateMapView centres the map again. */
    @Test
    public void gesturesOnTheListMapViewMoveTheCameraAndReachTheListener() {
        MapView mapView = new MapView(app);
        mapView.getListMapView(mapView);
        // Copy-on-write, so callbacks can add entries while assertions iterate without a
        // ConcurrentModificationException.
        List<String> heard = new CopyOnWriteArrayList<>();
        mapView.getControlLayer().addListener(new ControlListener() {
            @Override
            public void onTranslate(float distanceX, float distanceY) {
                heard.add("translate " + distanceX + "," + distanceY);
            }

            @Override
            public void onRotate(float x, float y, double angle) {
                heard.add("rotate");
            }

            @Override
            public void onZoom(float x, float y, float scale) {
                heard.add("zoom " + x + "," + y + " " + scale);
            }

            @Override
            public void onDoubleTap(float x, float y) {
                heard.add("double tap " + x + "," + y);
            }
        });
        startView(mapView);
        Camera camera = view.getCamera();

        // The finger goes (500,900), (520,900), (560,930); each translate reports the step since
        // the previous event, here (20,0) then (40,30).
        touch(MotionEvent.ACTION_DOWN, 500, 500, 900);
        touch(MotionEvent.ACTION_MOVE, 20, 520, 900);
        touch(MotionEvent.ACTION_MOVE, 20, 560, 930);
        touch(MotionEvent.ACTION_UP, 20, 560, 930);
        assertEquals(Arrays.asList("translate 20.0,0.0", "translate 40.0,30.0"), heard);
        // The total drag is (60,30) pixels, so the map origin now sits 60 px right and 30 px down,
        // at pixel (600,990).
        assertEquals("the map's origin followed the finger", "0.0,0.0", at(camera.toCameraFrame(600, 990)));

        heard.clear();
        touch(MotionEvent.ACTION_DOWN, 500, 340, 960);
        // The second finger lands at x = 740 while the first stays at 340: a 400 px span centred
        // on x = 540, both at y = 960.
        pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 340, 740);
        // The span grows from 400 to 500 to 600 px about the same centre, so every zoom has focus
        // (540,960), and the last step's factor is 600 / 500 = 1.2.
        pinch(MotionEvent.ACTION_MOVE, 290, 790);
        pinch(MotionEvent.ACTION_MOVE, 240, 840);
        pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 240, 840);
        touch(MotionEvent.ACTION_UP, 100, 240, 960);
        // Only the last factor is pinned; earlier zoom entries need only the same focus.
        assertTrue(heard.toString(), heard.get(heard.size() - 1).equals("zoom 540.0,960.0 1.2")
                && heard.stream().allMatch(h -> h.startsWith("zoom 540.0,960.0 ")));
        assertEquals(240, camera.getZoom(), 1e-3);

        heard.clear();
        // Two down/up pairs at the same pixel must give exactly one double tap and no translate or
        // zoom.
        touch(MotionEvent.ACTION_DOWN, 500, 300, 300);
        touch(MotionEvent.ACTION_UP, 50, 300, 300);
        touch(MotionEvent.ACTION_DOWN, 100, 300, 300);
        touch(MotionEvent.ACTION_UP, 50, 300, 300);
        assertEquals(Arrays.asList("double tap 300.0,300.0"), heard);

        // The drag and the pinch moved the map's origin away from the centre; updateMapView brings it back.
        mapView.updateMapView();
        assertEquals("0.0,0.0", at(camera.toCameraFrame(540, 960)));
    }

    /** One recorded draw of each scaled shape at zoom 400. */
    @Test
    public void shapesDrawAt250Over2ZoomUnitsPerMetre() {
        // At 1080 x 1920 the centre is (540,960), so zooming about that pixel scales the picture
        // without shifting its offset.
        view = new MapView(app);
        view.layout(0, 0, 1080, 1920);
        // The factor is relative: the target 400 divided by the current zoom lands on exactly 400
        // px per metre, whatever the start.
        view.getCamera().zoom(540, 960, 400 / view.getCamera().getZoom());
        for (Shape shape : new Shape[] {new CircleRobot(), new SquareRobot(), new PixelSpacePoseShape()}) {
            List<Object[]> calls = new ArrayList<>();
            // recordingGl logs each GL call as an Object array, name first and then its arguments,
            // as the loop below reads it.
            shape.draw(view, recordingGl(calls));
            double scale = 1;
            for (Object[] call : calls) {
                // Nested glScalef factors multiply, and every call must scale x and y alike.
                if (call[0].equals("glScalef")) {
                    scale *= (Float) call[1];
                    assertEquals(call[1], call[2]);
                }
            }
            // For every shape the product must be 250 / (2 * 400) = 0.3125; the class name labels
            // a failure.
            assertEquals(shape.getClass().getSimpleName(), 250.0 / (2 * 400), scale, 1e-6);
        }
    }
}
