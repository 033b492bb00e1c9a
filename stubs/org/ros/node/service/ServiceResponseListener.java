/* Stand-in for rosjava's ServiceResponseListener: a small in-process replacement written for this project. */

package org.ros.node.service;

import org.ros.exception.RemoteException;

public interface ServiceResponseListener<S> {
    void onSuccess(S response);

    void onFailure(RemoteException e);
}
