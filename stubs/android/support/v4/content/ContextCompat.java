// Stand-in for the support library's ContextCompat (r7 has none): hands on to the platform.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void startForegroundService(Context context, Intent intent) {
        // Unlike the library, this never falls back to startService below API 26.
        context.startForegroundService(intent);
    }
}
