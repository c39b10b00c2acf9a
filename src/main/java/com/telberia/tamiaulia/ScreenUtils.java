package com.telberia.tamiaulia;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the screen, read from the context's configuration and display metrics.
 */
public class ScreenUtils {

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
