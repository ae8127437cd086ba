package com.mivorio.dev546104.app985278;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a theme; the audio pages tint their music controls with the
 * colours of the toolbar's theme (attr toolbar_theme).
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour an attribute of the context's theme holds; -1 when it holds none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }

    /** The resource id an attribute of the context's theme refers to; 0 when it refers to none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The context with the theme style themeRes laid over its own theme. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour: the colour of active controls. */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The active colour dimmed by the theme's disabledAlpha: the colour of inactive controls. */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        try {
            float alpha = a.getFloat(0, 0.5f);
            return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
                    Color.green(activeColor), Color.blue(activeColor));
        } finally {
            a.recycle();
        }
    }

    /** The toolbar's background under the theme style themeRes: the colorPrimary it resolves. */
    public static int getBackgroundColor(Context context, int themeRes) {
        return resolveColor(getThemedContext(context, themeRes), R.attr.colorPrimary);
    }

    /** Black or white, whichever reads better on the background colour. */
    public static int getContrastColor(int background) {
        int luma = (299 * Color.red(background) + 587 * Color.green(background)
                + 114 * Color.blue(background)) / 1000;
        return luma > 127 ? Color.BLACK : Color.WHITE;
    }

    /** The active colour half-way to the background: the colour of inactive controls on it. */
    public static int getMutedColor(int background, int activeColor) {
        return Color.rgb((Color.red(background) + Color.red(activeColor)) / 2,
                (Color.green(background) + Color.green(activeColor)) / 2,
                (Color.blue(background) + Color.blue(activeColor)) / 2);
    }
}
