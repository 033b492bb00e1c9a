/*
 * Single-vertex point shape at the local origin, drawn in one fixed opaque color.
 */
package com.ixtator.shape;

import org.ros.android.view.visualization.Color;
import org.ros.android.view.visualization.shape.PointShape;

public class MarkerPoint extends PointShape {
    private static final Color COLOR = Color.fromHexAndAlpha("0000ff", 1);
    private static final float[] VERTICES = {0.0f, 0.0f, 0.0f};
    /**
     * Passed to PointShape as the point size.
     */
    private static final float SIZE = 20.0f;

    /**
     * 默认的Point形状构造函数
     */
    public MarkerPoint() {
        super(VERTICES, COLOR, SIZE);
    }

}
