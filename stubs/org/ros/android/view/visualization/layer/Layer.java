/* Stand-in for the renderer library's layer interface: a plain replacement written for this project. */
package org.ros.android.view.visualization.layer;

import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

import org.ros.android.view.visualization.VisualizationView;
import org.ros.node.ConnectedNode;
import org.ros.node.Node;

/**
 * One layer of a {@link VisualizationView}.
 */
public interface Layer {
    void draw(VisualizationView view, GL10 gl);

    /** Returns true when the layer took the event, so the layers below do not get it. */
    boolean onTouchEvent(VisualizationView view, MotionEvent event);

    /** Called on the view's node thread when the view's node starts. */
    void onStart(VisualizationView view, ConnectedNode connectedNode);

    void onShutdown(VisualizationView view, Node node);
}
