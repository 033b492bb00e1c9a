/* Stand-in for the renderer library's shape interface: a plain replacement written for this project. */
package org.ros.android.view.visualization.shape;

import javax.microedition.khronos.opengles.GL10;

import org.ros.android.view.visualization.VisualizationView;
import org.ros.rosjava_geometry.Transform;

/**
 * Something drawn at a pose.
 */
public interface Shape {
    void draw(VisualizationView view, GL10 gl);

    /** The pose the shape is drawn at; the identity until set. */
    Transform getTransform();

    void setTransform(Transform transform);
}
