/*
 * Draws the latest received navigation path as translucent green points. Each incoming Path is
 * flattened on the subscriber thread into a native-order float buffer holding x, y, z for each
 * pose. The buffer is then placed in a volatile field that draw reads on the render thread, and
 * the frame of the path's first pose becomes the layer's frame.
 */
package com.ixtator.layer;

import geometry_msgs.PoseStamped;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import nav_msgs.Path;

import org.ros.android.view.visualization.Color;
import org.ros.android.view.visualization.VisualizationView;
import org.ros.android.view.visualization.layer.SubscriberLayer;
import org.ros.android.view.visualization.layer.TfLayer;
import org.ros.message.MessageListener;
import org.ros.namespace.GraphName;
import org.ros.node.ConnectedNode;

public class PathLayer extends SubscriberLayer<Path> implements TfLayer {

    private static final String TAG = PathLayer.class.getSimpleName();
    private static final Color COLOR = Color.fromHexAndAlpha("00FF00", 0.6f);
    private static final float POINT_SIZE = 3.0f;

    private ByteBuffer vertexByteBuffer;
    private volatile FloatBuffer vertexBuffer;
    private boolean ready = false;
    private GraphName frame;

    private Path globalPath;

    public PathLayer() {
        this(GraphName.of("move_base/TebLocalPlannerROS/global_plan"));
    }

    public PathLayer(GraphName topic) {
        super(topic, Path._TYPE);
    }

    @Override
    public void draw(VisualizationView view, GL10 gl) {

        if (ready) {
            // Read once, so the pointer and the count come from the same buffer.
            FloatBuffer vertices = vertexBuffer;
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
            COLOR.apply(gl);
            gl.glPointSize(POINT_SIZE);
            // One point per three floats: a 10-pose path fills 30 floats and draws 10 points,
            // while an empty or cleared buffer draws none.
            gl.glDrawArrays(GL10.GL_POINTS, 0, vertices.limit() / 3);
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        }
    }

    @Override
    public void onStart(VisualizationView view, ConnectedNode connectedNode) {
        super.onStart(view, connectedNode);
        getSubscriber().addMessageListener(new MessageListener<Path>() {
            @Override
            public void onNewMessage(Path message) {
                globalPath = message;
                updateVertexBuffer(message);
                // draw does nothing until the first path arrives; each later path replaces the
                // buffer.
                ready = true;
            }
        });
    }

    private void updateVertexBuffer(Path path) {

        // Four bytes per float and three floats per pose, so 5 poses need 60 bytes; OpenGL reads
        // the floats in native byte order.
        vertexByteBuffer = ByteBuffer.allocateDirect(path.getPoses().size() * 3 * Float.SIZE / 8);
        vertexByteBuffer.order(ByteOrder.nativeOrder());
        // Filled here and handed to draw only once rewound.
        FloatBuffer vertexBuffer = vertexByteBuffer.asFloatBuffer();

        // An empty path leaves a zero-length buffer and keeps the frame of the previous path.
        if (path.getPoses().size() > 0) {

            frame = GraphName.of(path.getPoses().get(0).getHeader().getFrameId());

            for (PoseStamped vertex : path.getPoses()) {
                vertexBuffer.put((float) vertex.getPose().getPosition().getX());
                vertexBuffer.put((float) vertex.getPose().getPosition().getY());
                vertexBuffer.put((float) vertex.getPose().getPosition().getZ());
            }
        }

        // glVertexPointer reads from the buffer's current position, which the puts left at the
        // end.
        vertexBuffer.position(0);
        this.vertexBuffer = vertexBuffer;
    }

    @Override
    public GraphName getFrame() {
        return frame;
    }

    public Path getGlobalPath() {
        return globalPath;
    }

    /**
     * A float view of a 1-byte buffer holds zero floats, so draw shows nothing, while ready, frame
     * and globalPath keep their values.
     */
    public void clearGlobalPath() {
        vertexByteBuffer = ByteBuffer.allocateDirect(1);
        vertexByteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = vertexByteBuffer.asFloatBuffer();
    }
}
