/* Stand-in for rosjava's RosRuntimeException: a small in-process replacement written for this project. */

package org.ros.exception;

public class RosRuntimeException extends RuntimeException {
    public RosRuntimeException(Throwable cause) {
        super(cause);
    }

    public RosRuntimeException(String message) {
        super(message);
    }
}
