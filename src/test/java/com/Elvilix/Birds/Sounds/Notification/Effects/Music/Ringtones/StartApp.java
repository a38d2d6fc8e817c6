/*
 * Launches Audio531255 with the package's launch intent, settles startup work and calls play, then
 * prints the title, every list row and the now-playing line, and writes a PNG of the window.
 * Nothing is asserted, so the test fails only on an exception.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as the launcher does, with Robolectric as the host, prints what the screen
 * shows and saves a screenshot to target/screen.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        Host host = new Host();
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Audio531255 activity = Robolectric.buildActivity(Audio531255.class, launch).setup().get();
        host.settle().play(500);

        System.out.println("Title:       " + activity.getTitle());
        PlaylistAdapter adapter = (PlaylistAdapter) activity.recyclerView.getAdapter();
        for (int index = 0; index < adapter.getItemCount(); index++) {
            AudioItem item = (AudioItem) adapter.getItem(index);
            System.out.println("Row " + index + ":       " + item.title + " - " + item.description);
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + " (" + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText() + ")");

        View screen = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException if the decor view's width or height is
        // zero, and NATIVE graphics mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist; PNG is lossless, so the quality of 100 is ignored.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot:  target/screen.png");
    }
}
