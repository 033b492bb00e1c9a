/* Stand-in for the renderer library's default layer: a plain replacement written for this project. */
package org.ros.android.view.visualization.layer;

import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

import org.ros.android.view.visualization.VisualizationView;
import org.ros.node.ConnectedNode;
import org.ros.node.Node;

/**
 * A layer that does nothing and takes no touch.
 */
public class DefaultLayer implements Layer {
    @Override
    public void draw(VisualizationView view, GL10 gl) {
    }

    @Override
    public boolean onTouchEvent(VisualizationView view, MotionEvent event) {
        return false;
    }

    @Override
    public void onStart(VisualizationView view, ConnectedNode connectedNode) {
    }

    @Override
    public void onShutdown(VisualizationView view, Node node) {
    }
}
