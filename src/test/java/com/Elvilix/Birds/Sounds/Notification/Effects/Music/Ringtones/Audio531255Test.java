/*
 * Robolectric smoke test that opens the main screen in a fresh Host and checks its title, that it
 * lists three tracks, that it shows Robin first, and that the player is playing.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio531255Test {

    @Test
    public void screenOpensAndListsTheTracks() {
        Host host = new Host();
        ActivityController<Audio531255> controller = Robolectric.buildActivity(Audio531255.class).setup();
        // settle delivers the started services, then 500 ms of main-looper time lets the player
        // finish its 100 ms prepare before the state is checked.
        host.settle().play(500);
        Audio531255 activity = controller.get();

        assertEquals("Bird Sounds", activity.getTitle().toString());
        assertEquals(3, activity.recyclerView.getAdapter().getItemCount());
        assertEquals("Robin", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(AudioService.PlayerState.Playing, host.service(AudioService.class).getPlayerState());
    }
}
