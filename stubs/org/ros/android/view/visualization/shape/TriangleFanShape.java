/* Stand-in for the renderer library's triangle fan shape: a plain replacement written for this project. */
package org.ros.android.view.visualization.shape;

import javax.microedition.khronos.opengles.GL10;

import org.ros.android.view.visualization.Color;

/**
 * A filled triangle fan; vertices are x, y, z triples and the first is the fan's centre.
 */
public class TriangleFanShape extends VertexShape {
    public TriangleFanShape(float[] vertices, Color color) {
        super(vertices, color, GL10.GL_TRIANGLE_FAN);
    }
}
