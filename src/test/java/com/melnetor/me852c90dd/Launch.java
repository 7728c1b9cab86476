package com.melnetor.me852c90dd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start under Robolectric, which stands for Android (README): not a test, and the test
 * run does not pick it up. It does the host's part: the station stand-in, the stream for the
 * media player, the launcher's MainActivity, the started service and the clock.
 */
public class Launch extends RadioTestBase {

    public Launch() throws IOException {
        playlist = Files.readAllLines(Paths.get("stubs/playlist.txt"));
    }

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        startService(shadowOf(app).getNextStartedService());
        // Waits until the notification carries the station logo, with the clock moving on a second
        // at a time.
        awaitPoll(() -> notification().getLargeIcon() != null);

        System.out.println("Screen: " + activity.statusText.getText() + " | [" + activity.playPauseBtn.getText()
                + "] [Sleep Timer] [Song History]");
        System.out.println("Notification: " + info() + " | " + actions() + " | station logo "
                + notification().getLargeIcon().getBitmap().getWidth() + " px"
                + " | title '" + notification().extras.getCharSequence(Notification.EXTRA_TITLE) + "'");
        System.out.println("Station now playing: " + station.nowPlaying());
    }
}
