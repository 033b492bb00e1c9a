/* Stand-in for the renderer library's frame transform tree: a plain replacement written for this project. */
package org.ros.android.view.visualization;

import geometry_msgs.TransformStamped;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ros.namespace.GraphName;
import org.ros.rosjava_geometry.FrameTransform;
import org.ros.rosjava_geometry.Transform;

/**
 * Keeps the latest /tf transform of each child frame and looks up transforms between frames.
 * Frame names are compared without a leading '/', so "map" and "/map" are one frame.
 */
public class FrameTransformTree {
    /** child frame -> its parent frame and the transform that maps child points into the parent. */
    private final Map<String, Edge> edges = new HashMap<>();

    private static final class Edge {
        final String parent;
        final Transform childToParent;

        Edge(String parent, Transform childToParent) {
            this.parent = parent;
            this.childToParent = childToParent;
        }
    }

    /** Records the transform from the message's child frame to its header frame. */
    public synchronized void update(TransformStamped transformStamped) {
        String parent = normalize(transformStamped.getHeader().getFrameId());
        String child = normalize(transformStamped.getChildFrameId());
        if (parent.isEmpty() || child.isEmpty() || parent.equals(child)) {
            return;
        }
        edges.put(child, new Edge(parent, Transform.fromTransformMessage(transformStamped.getTransform())));
    }

    /**
     * The transform that maps points in {@code source} into {@code target}: the identity when both
     * name one frame, a chain through the known transforms to a common ancestor, else null.
     */
    public synchronized FrameTransform transform(GraphName source, GraphName target) {
        if (source == null || target == null) {
            return null;
        }
        String from = normalize(source.toString());
        String to = normalize(target.toString());
        if (from.equals(to)) {
            return new FrameTransform(Transform.identity());
        }
        Map<String, Transform> sourceChain = chainToRoot(from);
        Map<String, Transform> targetChain = chainToRoot(to);
        // The first ancestor of source that is also an ancestor of target is the nearest common one.
        for (Map.Entry<String, Transform> entry : sourceChain.entrySet()) {
            Transform targetToAncestor = targetChain.get(entry.getKey());
            if (targetToAncestor != null) {
                Transform sourceToTarget = targetToAncestor.invert().multiply(entry.getValue());
                return new FrameTransform(sourceToTarget);
            }
        }
        return null;
    }

    /** Each frame from {@code frame} up to its root, in order, with the transform frame -> that ancestor. */
    private Map<String, Transform> chainToRoot(String frame) {
        Map<String, Transform> chain = new LinkedHashMap<>();
        Transform toAncestor = Transform.identity();
        String current = frame;
        while (current != null && !chain.containsKey(current)) {
            chain.put(current, toAncestor);
            Edge edge = edges.get(current);
            if (edge == null) {
                break;
            }
            toAncestor = edge.childToParent.multiply(toAncestor);
            current = edge.parent;
        }
        return chain;
    }

    private static String normalize(String frame) {
        if (frame == null) {
            return "";
        }
        return frame.startsWith("/") ? frame.substring(1) : frame;
    }
}
