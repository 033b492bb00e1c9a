/* Stand-in for rosjava's RemoteException: a small in-process replacement written for this project. */

package org.ros.exception;

/** Reports that a service server failed to build its response. */
public class RemoteException extends Exception {
    public RemoteException(String message) {
        super(message);
    }
}
