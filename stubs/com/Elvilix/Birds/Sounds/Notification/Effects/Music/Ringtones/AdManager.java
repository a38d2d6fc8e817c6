// Stand-in for the ad service: it loads and shows no ad, so the ad layout stays empty.
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }
}
