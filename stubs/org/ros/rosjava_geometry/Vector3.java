/* Stand-in for rosjava's geometry Vector3: a small in-process replacement written for this project. */

package org.ros.rosjava_geometry;

/** An immutable 3-D vector. */
public class Vector3 {
    private static final Vector3 ZERO = new Vector3(0, 0, 0);

    private final double x;
    private final double y;
    private final double z;

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vector3 zero() {
        return ZERO;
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

    public Vector3 add(Vector3 other) {
        return new Vector3(x + other.x, y + other.y, z + other.z);
    }

    public Vector3 scale(double factor) {
        return new Vector3(x * factor, y * factor, z * factor);
    }

    public double getMagnitude() {
        return Math.sqrt(x * x + y * y + z * z);
    }
}
