/*
 * Pose shape that rescales itself on each draw from a fixed 250-per-meter factor and the camera's
 * current zoom, so its drawn scale falls as zoom rises.
 */
package com.ixtator.shape;

import javax.microedition.khronos.opengles.GL10;

import org.ros.android.view.visualization.VisualizationView;
import org.ros.android.view.visualization.shape.MetricSpacePoseShape;

public class CircleRobot extends MetricSpacePoseShape {
    private static final float PIXELS_PER_METER = 250.0f;

    @Override
    protected void scale(VisualizationView view, GL10 gl) {
        gl.glScalef(PIXELS_PER_METER, PIXELS_PER_METER, 1f);
        // The zoom is inverted and halved: at zoom 2 the net factor is 250 / 2 / 2 = 62.5, and at
        // zoom 1 it is 125.
        gl.glScalef(1f / (float) view.getCamera().getZoom() / 2,
                1f / (float) view.getCamera().getZoom() / 2, 1f);
    }

}
