/* Stand-in for rosjava's geometry FrameTransform: a small in-process replacement written for this project. */

package org.ros.rosjava_geometry;

import org.ros.namespace.GraphName;

/** A transform that maps points given in the source frame into the target frame. */
public class FrameTransform {
    private final Transform transform;
    private final GraphName source;
    private final GraphName target;

    public FrameTransform(Transform transform, GraphName source, GraphName target) {
        this.transform = transform;
        this.source = source;
        this.target = target;
    }

    public Transform getTransform() {
        return transform;
    }

    public GraphName getSourceFrame() {
        return source;
    }

    public GraphName getTargetFrame() {
        return target;
    }
}
