/* Stand-in for rosjava's ServiceNotFoundException: a small in-process replacement written for this project. */

package org.ros.exception;

/** Thrown when a service client is asked for a service that no live server provides. */
public class ServiceNotFoundException extends Exception {
    public ServiceNotFoundException(String message) {
        super(message);
    }
}
