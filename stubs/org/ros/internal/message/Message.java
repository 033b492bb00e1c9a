/* Stand-in for rosjava's message marker interface: a small in-process replacement written for this project. */

package org.ros.internal.message;

/** Marker implemented by every message, service request and service response interface. */
public interface Message {
}
