/* Stand-in for the renderer library's colour: a plain replacement written for this project. */
package org.ros.android.view.visualization;

import javax.microedition.khronos.opengles.GL10;

/**
 * An RGBA colour with components from 0 to 1.
 */
public class Color {
    private final float red;
    private final float green;
    private final float blue;
    private final float alpha;

    private Color(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    /**
     * Parses six hex digits "rrggbb" (either case, no '#'), e.g. "00FF00" is green.
     */
    public static Color fromHexAndAlpha(String hex, float alpha) {
        if (hex == null || hex.length() != 6) {
            throw new IllegalArgumentException("Expected six hex digits: " + hex);
        }
        int value = 0;
        for (int i = 0; i < 6; i++) {
            int digit = Character.digit(hex.charAt(i), 16);
            if (digit < 0) {
                throw new IllegalArgumentException("Not a hex digit in " + hex);
            }
            value = value * 16 + digit;
        }
        return new Color(((value >> 16) & 0xff) / 255f, ((value >> 8) & 0xff) / 255f, (value & 0xff) / 255f,
                alpha);
    }

    /** Makes this the current GL colour. */
    public void apply(GL10 gl) {
        gl.glColor4f(red, green, blue, alpha);
    }
}
