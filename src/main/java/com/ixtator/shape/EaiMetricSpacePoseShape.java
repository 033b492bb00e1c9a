/*
 * Arrow-shaped triangle fan in one fixed opaque color, built once from a constant vertex list.
 */
package com.ixtator.shape;

import org.ros.android.view.visualization.Color;
import org.ros.android.view.visualization.shape.TriangleFanShape;

public class EaiMetricSpacePoseShape extends TriangleFanShape {
    private static final Color COLOR = Color.fromHexAndAlpha("00BFFF", 1);
    /**
     * The fan pivots on (0.3, 0), which is repeated at the end to close it, giving a tip at x =
     * 0.3 and a notch at x = -0.1.
     */
    private static final float[] VERTICES = {0.3f, 0.0f, 0.0f, -0.3f, -0.2f, 0.0f, -0.1f, 0.f, 0.0f, -0.3f, 0.2f, 0.0f,
            0.3f, 0.0f, 0.0f};

    /**
     * 默认的三角形形状构造函数
     */
    public EaiMetricSpacePoseShape() {
        super(VERTICES, COLOR);
    }

}
