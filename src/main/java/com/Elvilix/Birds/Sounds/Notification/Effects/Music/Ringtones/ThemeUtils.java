/*
 * Static helpers that read attributes from a context's theme: resource ids, and colours that the
 * theme may give as a colour resource or as a literal value.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
    private ThemeUtils() {
    }

    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // An attribute the theme does not define yields 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context wrapTheme(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    /**
     * No fallback is given, so a theme without a primary text colour yields 0, which is
     * transparent black.
     */
    static int getTitleColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, 0);
    }

    static int getSecondaryColor(Context context, int fallbackColor) {
        return resolveColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int resolveColor(Context context, int attr, int fallbackColor) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallbackColor;
        }
        // An attribute that refers to a colour resource is loaded through getColor; otherwise the
        // colour is the literal held in data.
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }
}
