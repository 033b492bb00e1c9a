/* Stand-in for the renderer library's view: a plain replacement written for this project. */
package org.ros.android.view.visualization;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import geometry_msgs.TransformStamped;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.ros.android.view.visualization.layer.Layer;
import org.ros.message.MessageListener;
import org.ros.namespace.GraphName;
import org.ros.node.ConnectedNode;
import org.ros.node.Node;
import org.ros.node.NodeMain;
import org.ros.node.topic.Subscriber;

import tf.tfMessage;

/**
 * A view made of layers. As a node it feeds /tf into its {@link FrameTransformTree} and starts and
 * stops its layers; touches go to the layers top (last) first; {@link #draw(GL10)} draws them in
 * order through the camera.
 */
public class VisualizationView extends View implements NodeMain {
    private static final String TAG = VisualizationView.class.getSimpleName();

    private final Camera camera = new Camera(this);
    private final FrameTransformTree frameTransformTree = new FrameTransformTree();
    private final List<Layer> layers = new CopyOnWriteArrayList<>();
    private Subscriber<tfMessage> tfSubscriber;

    public VisualizationView(Context context) {
        super(context);
    }

    public VisualizationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Replaces the layers; the first is drawn first and gets touches last. */
    public void onCreate(List<Layer> layers) {
        this.layers.clear();
        this.layers.addAll(layers);
    }

    public Camera getCamera() {
        return camera;
    }

    public FrameTransformTree getFrameTransformTree() {
        return frameTransformTree;
    }

    @Override
    public GraphName getDefaultNodeName() {
        return GraphName.of("ixtator/map_view");
    }

    @Override
    public void onStart(ConnectedNode connectedNode) {
        tfSubscriber = connectedNode.newSubscriber("/tf", tfMessage._TYPE);
        tfSubscriber.addMessageListener(new MessageListener<tfMessage>() {
            @Override
            public void onNewMessage(tfMessage message) {
                for (TransformStamped transform : message.getTransforms()) {
                    frameTransformTree.update(transform);
                }
            }
        });
        for (Layer layer : layers) {
            layer.onStart(this, connectedNode);
        }
    }

    @Override
    public void onShutdown(Node node) {
        for (Layer layer : layers) {
            layer.onShutdown(this, node);
        }
        if (tfSubscriber != null) {
            tfSubscriber.shutdown();
            tfSubscriber = null;
        }
    }

    @Override
    public void onShutdownComplete(Node node) {
    }

    @Override
    public void onError(Node node, Throwable throwable) {
        Log.e(TAG, "Node error", throwable);
    }

    /**
     * Offers the event to the layers from last to first until one takes it. Returns true when a
     * layer took it, and always for ACTION_DOWN so that the rest of the gesture comes to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (layers.get(i).onTouchEvent(this, event)) {
                return true;
            }
        }
        return event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    /**
     * Draws the layers in order with the camera loaded, assuming the caller set a projection in
     * view pixels centred on the view, y up.
     */
    public void draw(GL10 gl) {
        gl.glPushMatrix();
        camera.apply(gl);
        for (Layer layer : layers) {
            layer.draw(this, gl);
        }
        gl.glPopMatrix();
    }
}
