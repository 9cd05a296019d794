package com.minevel.utilities;

import android.content.res.Resources;

public class VPUtilities {

    /** The screen's width in pixels, in its current orientation. */
    public static int getWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /** The screen's height in pixels, in its current orientation. */
    public static int getHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
