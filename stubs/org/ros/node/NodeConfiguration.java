/* Stand-in for rosjava's NodeConfiguration: a small in-process replacement written for this project. */

package org.ros.node;

import java.net.URI;

import org.ros.namespace.GraphName;

/** Master URI and node name for a node to be executed. Setters change and return this object. */
public class NodeConfiguration {
    private final URI masterUri;
    private GraphName nodeName;

    private NodeConfiguration(URI masterUri) {
        this.masterUri = masterUri;
    }

    /** Nodes run in this process, so the host they would be reached at is not kept. */
    public static NodeConfiguration newPublic(String host, URI masterUri) {
        return new NodeConfiguration(masterUri);
    }

    public static NodeConfiguration newPrivate(URI masterUri) {
        return new NodeConfiguration(masterUri);
    }

    public NodeConfiguration setNodeName(GraphName nodeName) {
        this.nodeName = nodeName;
        return this;
    }

    public NodeConfiguration setNodeName(String nodeName) {
        return setNodeName(GraphName.of(nodeName));
    }

    /** The name set last, or null when none was set. */
    public GraphName getNodeName() {
        return nodeName;
    }

    public URI getMasterUri() {
        return masterUri;
    }
}
