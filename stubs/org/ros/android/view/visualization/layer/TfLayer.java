/* Stand-in for the renderer library's frame-bound layer interface: a plain replacement written for this project. */
package org.ros.android.view.visualization.layer;

import org.ros.namespace.GraphName;

/**
 * A layer whose content lives in one frame.
 */
public interface TfLayer {
    /** The frame of the layer's content; may be null while unknown. */
    GraphName getFrame();
}
