/* Stand-in for rosjava's geometry Quaternion: a small in-process replacement written for this project. */

package org.ros.rosjava_geometry;

/** An immutable quaternion x, y, z, w; unit quaternions are rotations. */
public class Quaternion {
    private final double x;
    private final double y;
    private final double z;
    private final double w;

    public Quaternion(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public static Quaternion identity() {
        return new Quaternion(0, 0, 0, 1);
    }

    /** The rotation by angle radians about axis (any non-zero length). */
    public static Quaternion fromAxisAngle(Vector3 axis, double angle) {
        Vector3 unit = axis.scale(1 / axis.getMagnitude());
        double s = Math.sin(angle / 2);
        return new Quaternion(unit.getX() * s, unit.getY() * s, unit.getZ() * s, Math.cos(angle / 2));
    }

    public static Quaternion fromQuaternionMessage(geometry_msgs.Quaternion message) {
        return new Quaternion(message.getX(), message.getY(), message.getZ(), message.getW());
    }

    /** Writes this quaternion into result and returns result. */
    public geometry_msgs.Quaternion toQuaternionMessage(geometry_msgs.Quaternion result) {
        result.setX(x);
        result.setY(y);
        result.setZ(z);
        result.setW(w);
        return result;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getW() {
        return w;
    }

    /** The Hamilton product this * other (other's rotation applied first). */
    public Quaternion multiply(Quaternion o) {
        return new Quaternion(
                w * o.x + x * o.w + y * o.z - z * o.y,
                w * o.y - x * o.z + y * o.w + z * o.x,
                w * o.z + x * o.y - y * o.x + z * o.w,
                w * o.w - x * o.x - y * o.y - z * o.z);
    }

    public Quaternion invert() {
        double n = x * x + y * y + z * z + w * w;
        return new Quaternion(-x / n, -y / n, -z / n, w / n);
    }

    /** q * v * conjugate(q): rotates v, scaled by the squared norm of q. */
    public Vector3 rotateAndScaleVector(Vector3 v) {
        Quaternion p = new Quaternion(v.getX(), v.getY(), v.getZ(), 0);
        Quaternion r = multiply(p).multiply(new Quaternion(-x, -y, -z, w));
        return new Vector3(r.x, r.y, r.z);
    }
}
