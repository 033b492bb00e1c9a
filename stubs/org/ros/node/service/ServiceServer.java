/* Stand-in for rosjava's ServiceServer: a small in-process replacement written for this project. */

package org.ros.node.service;

public interface ServiceServer<T, S> {
}
