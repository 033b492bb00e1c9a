/* Stand-in for the renderer library's pose arrow: a plain replacement written for this project. */
package org.ros.android.view.visualization.shape;

import javax.microedition.khronos.opengles.GL10;

import org.ros.android.view.visualization.Color;
import org.ros.android.view.visualization.VisualizationView;

/**
 * An arrow along +x, 0.4 m long, drawn in metres at the shape's pose. Subclasses change its size
 * by overriding {@link #scale}.
 */
public class MetricSpacePoseShape extends TriangleFanShape {
    private static final Color COLOR = Color.fromHexAndAlpha("1e90ff", 1);
    /** Tip, left back corner, notch, right back corner: two triangles around the tip. */
    private static final float[] VERTICES = {0.2f, 0f, 0f, -0.2f, 0.15f, 0f, -0.1f, 0f, 0f, -0.2f, -0.15f, 0f};

    public MetricSpacePoseShape() {
        super(VERTICES, COLOR);
    }

    /** Called after the transform and before the arrow is drawn; no scaling here. */
    @Override
    protected void scale(VisualizationView view, GL10 gl) {
    }
}
