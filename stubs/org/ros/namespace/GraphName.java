/* Stand-in for rosjava's GraphName: a small in-process replacement written for this project. */

package org.ros.namespace;

/** A ROS graph name, kept as given; equal when the strings are equal. */
public final class GraphName {
    private final String name;

    private GraphName(String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        this.name = name;
    }

    public static GraphName of(String name) {
        return new GraphName(name);
    }

    /** The name resolved against the root namespace, e.g. "a/b" gives "/a/b". */
    public GraphName toGlobal() {
        return name.startsWith("/") ? this : new GraphName("/" + name);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GraphName && ((GraphName) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
