/* Stand-in for the renderer library's camera: a plain replacement written for this project. */
package org.ros.android.view.visualization;

import javax.microedition.khronos.opengles.GL10;

import org.ros.namespace.GraphName;
import org.ros.rosjava_geometry.Vector3;

/**
 * The view's camera over one frame.
 *
 * <p>Mapping. Let (w, h) be the view's size in pixels and (px, py) a pixel (y down). Its screen
 * point, centred and y up, is s = (px - w / 2, h / 2 - py). A point p = (x, y) in metres in the
 * camera frame is shown at s = zoom * R(angle) * p + offset, where zoom is pixels per metre,
 * angle turns counter-clockwise on screen and offset is in screen pixels. So
 * {@code toCameraFrame(px, py)} = R(-angle) * (s - offset) / zoom. After {@link #jumpToFrame} the
 * frame's origin is at the view's centre, x to the right and y up (angle 0, offset 0).
 * translate, rotate and zoom move the picture on screen, and the mapping follows them.
 */
public class Camera {
    /** Pixels per metre at start: a 1080 x 1920 view shows about 5.4 m x 9.6 m. */
    private static final double DEFAULT_ZOOM = 200;

    private final VisualizationView view;
    private GraphName frame;
    private double zoom = DEFAULT_ZOOM;
    private double angle;
    private double offsetX;
    private double offsetY;

    public Camera(VisualizationView view) {
        this.view = view;
    }

    public synchronized void setFrame(String frame) {
        setFrame(GraphName.of(frame));
    }

    /** Changes the frame the camera shows; the picture on screen stays where it is. */
    public synchronized void setFrame(GraphName frame) {
        this.frame = frame;
    }

    /** Shows {@code frame} with its origin at the view's centre, unrotated; the zoom is kept. */
    public synchronized void jumpToFrame(String frame) {
        this.frame = GraphName.of(frame);
        angle = 0;
        offsetX = 0;
        offsetY = 0;
    }

    /** Pixels per metre, always greater than 0. */
    public synchronized double getZoom() {
        return zoom;
    }

    /** Metres in the camera frame of the view pixel (pixelX, pixelY). */
    public synchronized Vector3 toCameraFrame(int pixelX, int pixelY) {
        double sx = pixelX - view.getWidth() / 2.0 - offsetX;
        double sy = view.getHeight() / 2.0 - pixelY - offsetY;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new Vector3((cos * sx + sin * sy) / zoom, (-sin * sx + cos * sy) / zoom, 0);
    }

    /** Moves the picture by (deltaX, deltaY) view pixels, y down as in touch events. */
    public synchronized void translate(double deltaX, double deltaY) {
        offsetX += deltaX;
        offsetY -= deltaY;
    }

    /**
     * Turns the picture by {@code deltaAngle} radians, counter-clockwise on screen, about the view
     * pixel (focusX, focusY).
     */
    public synchronized void rotate(double focusX, double focusY, double deltaAngle) {
        double fx = focusX - view.getWidth() / 2.0;
        double fy = view.getHeight() / 2.0 - focusY;
        double cos = Math.cos(deltaAngle);
        double sin = Math.sin(deltaAngle);
        double dx = offsetX - fx;
        double dy = offsetY - fy;
        offsetX = fx + cos * dx - sin * dy;
        offsetY = fy + sin * dx + cos * dy;
        angle += deltaAngle;
    }

    /** Scales the picture by {@code factor} about the view pixel (focusX, focusY); factor must be > 0. */
    public synchronized void zoom(double focusX, double focusY, double factor) {
        if (!(factor > 0) || Double.isInfinite(factor)) {
            return;
        }
        double fx = focusX - view.getWidth() / 2.0;
        double fy = view.getHeight() / 2.0 - focusY;
        offsetX = fx + factor * (offsetX - fx);
        offsetY = fy + factor * (offsetY - fy);
        zoom *= factor;
    }

    /**
     * Loads the camera into GL, assuming a projection in view pixels centred on the view, y up:
     * metres in the camera frame then draw at their screen place.
     */
    synchronized void apply(GL10 gl) {
        gl.glTranslatef((float) offsetX, (float) offsetY, 0);
        gl.glRotatef((float) Math.toDegrees(angle), 0, 0, 1);
        gl.glScalef((float) zoom, (float) zoom, 1);
    }
}
