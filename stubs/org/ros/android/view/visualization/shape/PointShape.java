/* Stand-in for the renderer library's point shape: a plain replacement written for this project. */
package org.ros.android.view.visualization.shape;

import javax.microedition.khronos.opengles.GL10;

import org.ros.android.view.visualization.Color;

/**
 * Vertices (x, y, z triples) drawn as GL points of one size.
 */
public class PointShape extends VertexShape {
    private final float pointSize;

    public PointShape(float[] vertices, Color color, float pointSize) {
        super(vertices, color, GL10.GL_POINTS);
        this.pointSize = pointSize;
    }

    @Override
    void beforeDraw(GL10 gl) {
        gl.glPointSize(pointSize);
    }
}
