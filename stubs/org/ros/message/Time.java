/* Stand-in for rosjava's Time: a small in-process replacement written for this project. */

package org.ros.message;

/** An immutable ROS time: seconds and nanoseconds. */
public class Time {
    private final int secs;
    private final int nsecs;

    /** Zero time. */
    public Time() {
        this(0, 0);
    }

    public Time(int secs, int nsecs) {
        long total = secs * 1_000_000_000L + nsecs;
        this.secs = (int) Math.floorDiv(total, 1_000_000_000L);
        this.nsecs = (int) Math.floorMod(total, 1_000_000_000L);
    }

    public static Time fromMillis(long millis) {
        return new Time((int) Math.floorDiv(millis, 1000L), (int) Math.floorMod(millis, 1000L) * 1_000_000);
    }

    public double toSeconds() {
        return secs + nsecs / 1e9;
    }

    public boolean isZero() {
        return secs == 0 && nsecs == 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Time && ((Time) o).secs == secs && ((Time) o).nsecs == nsecs;
    }

    @Override
    public int hashCode() {
        return 31 * secs + nsecs;
    }

    /** "secs:nsecs", nanoseconds padded to nine digits. */
    @Override
    public String toString() {
        String n = Integer.toString(nsecs);
        return secs + ":" + "000000000".substring(n.length()) + n;
    }
}
