// Stand-in for the support library's shrunk menu-item helper: b shows an indeterminate progress
// spinner in place of the item's icon, a takes it away again.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {
    public static void b(MenuItem item) {
        ProgressBar progress = new ProgressBar(ActivityThread.currentApplication());
        progress.setIndeterminate(true);
        item.setActionView(progress);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
