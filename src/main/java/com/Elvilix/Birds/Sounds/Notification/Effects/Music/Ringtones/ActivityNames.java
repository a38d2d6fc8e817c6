package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The label of the screen at the index of R.array.activity_000_classes; the app's label when
     * the index matches no screen.
     */
    static String getTitle(Context context, int index) {
        // An index outside 0..length-1, negative ones included, skips the lookup and gives the
        // app's label.
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        if (index >= 0 && index < classes.length) {
            try {
                // Each array entry is a class name relative to the package, so entry "Main" is
                // looked up as package name + ".Main".
                return packageManager.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + classes[index]), 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
