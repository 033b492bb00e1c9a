/* Stand-in for rosjava's NodeConfiguration: a small in-process replacement written for this project. */

package org.ros.node;

import java.net.URI;

import org.ros.namespace.GraphName;

/** Host, master URI and node name for a node to be executed. Setters change and return this object. */
public class NodeConfiguration {
    private final String host;
    private final URI masterUri;
    private GraphName nodeName;

    private NodeConfiguration(String host, URI masterUri) {
        this.host = host;
        this.masterUri = masterUri;
    }

    public static NodeConfiguration newPublic(String host, URI masterUri) {
        return new NodeConfiguration(host, masterUri);
    }

    public static NodeConfiguration newPrivate(URI masterUri) {
        return new NodeConfiguration("localhost", masterUri);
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

    public String getHost() {
        return host;
    }
}
