/* Stand-in for rosjava's geometry FrameTransform: a small in-process replacement written for this project. */

package org.ros.rosjava_geometry;

/** A transform that maps points given in the source frame into the target frame. */
public class FrameTransform {
    private final Transform transform;

    public FrameTransform(Transform transform) {
        this.transform = transform;
    }

    public Transform getTransform() {
        return transform;
    }
}
