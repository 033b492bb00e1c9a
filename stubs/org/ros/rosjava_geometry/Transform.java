/* Stand-in for rosjava's geometry Transform: a small in-process replacement written for this project. */

package org.ros.rosjava_geometry;

import org.ros.message.Time;
import org.ros.namespace.GraphName;

/** An immutable rigid transform: rotate, then translate. */
public class Transform {
    private final Vector3 translation;
    private final Quaternion rotation;

    public Transform(Vector3 translation, Quaternion rotation) {
        this.translation = translation;
        this.rotation = rotation;
    }

    public static Transform identity() {
        return new Transform(Vector3.zero(), Quaternion.identity());
    }

    public static Transform fromPoseMessage(geometry_msgs.Pose pose) {
        geometry_msgs.Point p = pose.getPosition();
        return new Transform(new Vector3(p.getX(), p.getY(), p.getZ()),
                Quaternion.fromQuaternionMessage(pose.getOrientation()));
    }

    public static Transform fromTransformMessage(geometry_msgs.Transform transform) {
        geometry_msgs.Vector3 t = transform.getTranslation();
        return new Transform(new Vector3(t.getX(), t.getY(), t.getZ()),
                Quaternion.fromQuaternionMessage(transform.getRotation()));
    }

    public static Transform translation(Vector3 vector) {
        return new Transform(vector, Quaternion.identity());
    }

    /** A rotation by radians about the z axis. */
    public static Transform zRotation(double radians) {
        return new Transform(Vector3.zero(), Quaternion.fromAxisAngle(new Vector3(0, 0, 1), radians));
    }

    /** this times other: the result applies other first, then this. */
    public Transform multiply(Transform other) {
        return new Transform(apply(other.translation), rotation.multiply(other.rotation));
    }

    public Vector3 apply(Vector3 vector) {
        return rotation.rotateAndScaleVector(vector).add(translation);
    }

    public Transform invert() {
        Quaternion inverse = rotation.invert();
        return new Transform(inverse.rotateAndScaleVector(translation).scale(-1), inverse);
    }

    public Vector3 getTranslation() {
        return translation;
    }

    public Quaternion getRotation() {
        return rotation;
    }

    /** Writes frame id, stamp, position and orientation into result and returns result. */
    public geometry_msgs.PoseStamped toPoseStampedMessage(GraphName frame, Time stamp,
            geometry_msgs.PoseStamped result) {
        result.getHeader().setFrameId(frame.toString());
        result.getHeader().setStamp(stamp);
        toPoseMessage(result.getPose());
        return result;
    }

    /** Writes position and orientation into result and returns result. */
    public geometry_msgs.Pose toPoseMessage(geometry_msgs.Pose result) {
        result.getPosition().setX(translation.getX());
        result.getPosition().setY(translation.getY());
        result.getPosition().setZ(translation.getZ());
        rotation.toQuaternionMessage(result.getOrientation());
        return result;
    }
}
