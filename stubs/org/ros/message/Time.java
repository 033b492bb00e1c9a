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
