/* Stand-in for the renderer library's shapes (common part): a plain replacement written for this project. */
package org.ros.android.view.visualization.shape;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.ros.android.view.visualization.Color;
import org.ros.android.view.visualization.VisualizationView;
import org.ros.rosjava_geometry.Quaternion;
import org.ros.rosjava_geometry.Transform;
import org.ros.rosjava_geometry.Vector3;

/**
 * Vertices (x, y, z triples) in one colour, drawn with one GL mode at the shape's transform.
 */
abstract class VertexShape implements Shape {
    private final FloatBuffer vertices;
    private final int vertexCount;
    private final Color color;
    private final int mode;
    private volatile Transform transform = Transform.identity();

    VertexShape(float[] vertices, Color color, int mode) {
        ByteBuffer bytes = ByteBuffer.allocateDirect(vertices.length * 4);
        bytes.order(ByteOrder.nativeOrder());
        this.vertices = bytes.asFloatBuffer();
        this.vertices.put(vertices);
        this.vertices.position(0);
        this.vertexCount = vertices.length / 3;
        this.color = color;
        this.mode = mode;
    }

    /**
     * Pushes the matrix, applies the transform, calls {@link #scale}, draws the vertices and pops
     * the matrix.
     */
    @Override
    public void draw(VisualizationView view, GL10 gl) {
        gl.glPushMatrix();
        applyTransform(gl, transform);
        scale(view, gl);
        color.apply(gl);
        beforeDraw(gl);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
        gl.glDrawArrays(mode, 0, vertexCount);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glPopMatrix();
    }

    /** Hook for extra scaling after the transform; none by default. */
    protected void scale(VisualizationView view, GL10 gl) {
    }

    /** Hook for GL state the mode needs, set before drawing. */
    void beforeDraw(GL10 gl) {
    }

    @Override
    public Transform getTransform() {
        return transform;
    }

    @Override
    public void setTransform(Transform transform) {
        this.transform = transform;
    }

    /** glTranslatef by the translation, then glRotatef by the rotation's axis and angle. */
    static void applyTransform(GL10 gl, Transform transform) {
        Vector3 translation = transform.getTranslation();
        gl.glTranslatef((float) translation.getX(), (float) translation.getY(), (float) translation.getZ());
        Quaternion rotation = transform.getRotation();
        double w = Math.max(-1, Math.min(1, rotation.getW()));
        double sinHalf = Math.sqrt(rotation.getX() * rotation.getX() + rotation.getY() * rotation.getY()
                + rotation.getZ() * rotation.getZ());
        if (sinHalf > 1e-9) {
            double angle = 2 * Math.atan2(sinHalf, w);
            gl.glRotatef((float) Math.toDegrees(angle), (float) (rotation.getX() / sinHalf),
                    (float) (rotation.getY() / sinHalf), (float) (rotation.getZ() / sinHalf));
        }
    }
}
