/*
 * Drives the Audio531255 screen's long-press menu to set a track as ringtone, notification or
 * alarm sound, and to share it. The permission path is played out in order: first the
 * write-settings dialog, then the system settings screen, then the storage request, each answered
 * by the test before the next step appears. SetRingtoneService's outcome is heard through a
 * receiver registered with the same filter the screen uses, so only actions the screen would get
 * are recorded. Every test starts from a new Host and screen.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Used as the prefix of both the service's broadcast actions and the extras that a caller puts
     * on its start intent.
     */
    private static final String PREFIX = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";
    private Host host;
    private Audio531255 activity;

    @Before
    public void startScreen() {
        host = new Host();
        activity = Robolectric.buildActivity(Audio531255.class).setup().get();
        host.settle();
    }

    /**
     * Selects the context-menu entry whose title matches exactly, then settles the work it starts;
     * if no entry matches, the test fails with that title. Rows are found as the children of the
     * list's first child view.
     */
    private void choose(int position, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((ViewGroup) activity.recyclerView.getChildAt(0)).getChildAt(position).createContextMenu(menu);
        for (int index = 0; index < menu.size(); index++) {
            MenuItem item = menu.getItem(index);
            if (title.equals(item.getTitle().toString())) {
                activity.onContextItemSelected(item);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the menu");
    }

    private void setCanWrite(boolean allowed) {
        // Sets the write-settings app-op for this app's uid and package: MODE_ALLOWED grants it
        // and MODE_ERRORED refuses it.
        shadowOf((android.app.AppOpsManager) host.app.getSystemService(android.content.Context.APP_OPS_SERVICE))
                .setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
                        allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    /** Hears SetRingtoneService's outcome through the very filter that the screen registers for it. */
    @SuppressWarnings("unchecked")
    private List<String> hearAsTheScreen() throws ReflectiveOperationException {
        // Reads LocalBroadcastManager's private receiver map by the field name mReceivers; if the
        // library's field has another name, this throws NoSuchFieldException.
        Field field = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        field.setAccessible(true);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(host.app);
        IntentFilter filter = ((Map<BroadcastReceiver, List<IntentFilter>>) field.get(manager)).entrySet().stream()
                .filter(entry -> entry.getKey() instanceof Audio531255.SetRingtoneReceiver)
                .findFirst().get().getValue().get(0);
        List<String> heard = new ArrayList<>();
        manager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the action without the service prefix, so PREFIX + "RINGTONE_SET" is
                // recorded as RINGTONE_SET.
                heard.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        return heard;
    }

    @Test
    public void settingARingtoneMakesItTheDefault() throws ReflectiveOperationException {
        List<String> heard = hearAsTheScreen();
        setCanWrite(false);
        // Row 1 is the nightingale track, as the file checked below and the share test both show.
        choose(1, "Set as ringtone");

        // Write-settings first, through the system screen.
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals(50, request.requestCode);
        // Write access is granted before the result is delivered, so the screen finds it allowed
        // when it handles RESULT_OK.
        setCanWrite(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);

        // Then storage, asked for with the ringtone's request code.
        ShadowActivity.PermissionsRequest permissions = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 ties the storage answer back to the ringtone choice.
        assertEquals(1, permissions.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions.requestedPermissions[0]);
        allowStorage();

        String sound = Settings.System.getString(host.app.getContentResolver(), Settings.System.RINGTONE);
        // Passing sound as the message shows the stored value if it is not a media-store URI; if
        // nothing was stored, startsWith throws a NullPointerException.
        assertTrue(sound, sound.startsWith("content://media/"));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "nightingale.wav").isFile());
        assertEquals(List.of("RINGTONE_SET"), heard);
    }

    /** Answers the storage request as the system's permission screen does. */
    private void allowStorage() {
        // Takes the next activity started for result, so it must follow a storage request with
        // nothing else queued ahead of it; the answer grants only WRITE_EXTERNAL_STORAGE.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        host.settle();
    }

    private void chooseAndAllow(int position, String title) {
        choose(position, title);
        allowStorage();
    }

    @Test
    public void refusalsShowTheirToasts() {
        // Storage is unmounted, but permission is still granted below, so the toast comes from the
        // mount check and not from a refusal of the permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        chooseAndAllow(0, "Set as notification sound");
        assertEquals("No storage is mounted to save the notification sound.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The three existing rows stay in place, so the added live stream becomes row 3 once the
        // adapter is told of the change.
        host.service(AudioService.class).getPlaylist().items.add(
                new AudioItem("http://127.0.0.1:1/;stream.mp3", "Dawn radio", "Birds live", AudioItem.TrackType.LIVE_STREAM));
        activity.recyclerView.getAdapter().notifyDataSetChanged();
        chooseAndAllow(3, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());

        // The phone radio goes while storage is asked for; then the ringtone entry is gone too.
        choose(0, "Set as ringtone");
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        allowStorage();
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((ViewGroup) activity.recyclerView.getChildAt(0)).getChildAt(0).createContextMenu(menu);
        for (int index = 0; index < menu.size(); index++) {
            // contentEquals compares characters against the title as a CharSequence, so a title
            // that is not a String still matches.
            assertTrue(!"Set as ringtone".contentEquals(menu.getItem(index).getTitle()));
        }
    }

    @Test
    public void aSoundThatCannotBeCopiedIsReportedAsAnError() throws ReflectiveOperationException {
        List<String> heard = hearAsTheScreen();
        // The service is started directly, without the screen's menu or permission steps, yet the
        // receiver from hearAsTheScreen still hears its outcome.
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("wren.wav", "Wren", "", AudioItem.TrackType.ASSET))
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        host.settle();
        assertEquals(List.of("ERROR"), heard);
        // ERROR must arrive with no alarm sound written to the system settings.
        assertEquals(null, Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void shareSendsTheTrackOrWhatIsPlaying() {
        host.play(500);
        // The row's Share sends that row's title, Nightingale, while the toolbar share item after
        // host.play sends Robin, so the two paths give different text.
        choose(1, "Share");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Nightingale", sent.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Robin", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
