package com.cyvofen.android.util;

import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

public class RBPColor {

    private int color, red, green, blue, alpha;
    private double brightness;

    public RBPColor(int color) {
        this.color = color;
        red = Color.red(color);
        green = Color.green(color);
        blue = Color.blue(color);
        alpha = Color.alpha(color);

        // Perceived brightness (0-255) from weighted RGB components
        brightness = (red * 299 + green * 587 + blue * 114) / 1000.0;
    }

    public int suggestedTextColor() {
        // Below 170 the background counts as dark; pure red scores 255*299/1000 = 76.2, so gets
        // white text.
        return brightness < 170 ? Color.WHITE : Color.DKGRAY;
    }

    // Returns the color with its alpha component replaced by the given value
    public int lighten(int factor) {
        // factor is an alpha from 0 to 255, not a fraction.
        return ColorUtils.setAlphaComponent(color,factor);
    }

}
