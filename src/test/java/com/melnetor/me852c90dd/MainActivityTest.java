package com.melnetor.me852c90dd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.StationStub;

/** A screen tall enough to show each row of the song history. */
@Config(qualifiers = "h640dp")
public class MainActivityTest extends RadioTestBase {
    MainActivity activity;
    PlayerService service;

    /** The launcher opens MainActivity, and Android hands the service the intent it started. */
    @Before
    public void launch() {
        activity = open(null);
        service = startService(shadowOf(app).getNextStartedService());
    }

    private MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Hands the intent that the activity sent last on to the running service. */
    private void deliverToService() {
        // Takes the oldest intent still queued, so each call must follow exactly one click; launch
        // has already taken the start intent.
        send(service, shadowOf(app).getNextStartedService().getAction());
    }

    private Fragment shownFragment(MainActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private MainActivity openFromNotification(int action) {
        // Action 0 is Alarm and action 2 is Song History, per the titles asserted in the first
        // case; their saved intents open MainActivity with that action.
        Intent intent = shadowOf(notification().actions[action].actionIntent).getSavedIntent();
        return open(intent);
    }

    @Test
    public void launchStartsThePlayerInTheForeground() {
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        // The service went into the foreground with the same notification that notification()
        // reads, and it stays stopped until Play.
        assertEquals(foreground, notification());
        assertEquals("Stopped", info());
        assertEquals("Alarm/Play/Song History/", actions());
        assertEquals("Play", activity.playPauseBtn.getText().toString());
        assertNull(shownFragment(activity));
    }

    @Test
    public void buttonPlaysAndPausesFollowingTheBroadcasts() {
        activity.playPauseBtn.performClick();
        deliverToService();
        // The prepare callback has not fired before the looper runs, so the screen shows the
        // buffering broadcast.
        assertEquals("Buffering...", activity.statusText.getText().toString());

        // The player's 500 ms preparation delay falls within this simulated second, so onPrepared
        // fires and the play broadcast arrives.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Now Playing", activity.statusText.getText().toString());
        assertEquals("Pause", activity.playPauseBtn.getText().toString());

        activity.playPauseBtn.performClick();
        deliverToService();
        // Pause needs no simulated time; the stop shows as soon as the intent is delivered.
        assertFalse(ConfigSingleton.getInstance().isPlaying);
        assertEquals("Stopped", activity.statusText.getText().toString());
        assertEquals("Play", activity.playPauseBtn.getText().toString());
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItRunsOut() {
        // Opened from the Alarm action, the second screen shows SleepFragment at once; playback is
        // started directly on the service.
        MainActivity screen = openFromNotification(0);
        SleepFragment sleep = (SleepFragment) shownFragment(screen);
        send(service, PlayerService.INTENT_PLAY);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        ((NumberPicker) sleep.getView().findViewById(R.id.minutePicker)).setValue(2);
        Button button = sleep.getView().findViewById(R.id.sleepTimerBtn);
        button.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Two minutes were set, so after 30 simulated seconds 90 remain and the countdown text
        // starts 00:01:.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        TextView countdown = sleep.getView().findViewById(R.id.sleepTimerView);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertTrue(countdown.getText().toString().startsWith("00:01:"));

        // Reopened, the screen resumes the countdown that ConfigSingleton keeps.
        activity.findViewById(R.id.sleepBtn).performClick();
        idle();
        View reopened = shownFragment(activity).getView();
        assertEquals("Stop", ((Button) reopened.findViewById(R.id.sleepTimerBtn)).getText().toString());

        // Another 90 seconds reach the 120-second mark; onFinish calls stopMedia, and the first
        // screen's button is back to Start.
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        assertFalse(ConfigSingleton.getInstance().isPlaying);
        assertEquals("Start", button.getText().toString());
    }

    @Test
    public void sleepTimerStopCancelsIt() {
        activity.findViewById(R.id.sleepBtn).performClick();
        idle();
        View sleep = shownFragment(activity).getView();
        send(service, PlayerService.INTENT_PLAY);
        Button button = sleep.findViewById(R.id.sleepTimerBtn);
        ((NumberPicker) sleep.findViewById(R.id.hourPicker)).setValue(1);
        button.performClick();
        // The second click on the same button cancels the timer the first one started, and the
        // pickers show again.
        button.performClick();
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals(View.VISIBLE, sleep.findViewById(R.id.hourPicker).getVisibility());

        // Two simulated hours pass the one-hour setting while playback still runs, so the
        // cancelled timer never fired.
        ShadowLooper.idleMainLooper(2, TimeUnit.HOURS);
        assertTrue(ConfigSingleton.getInstance().isPlaying);
    }

    @Test
    public void songHistoryListsTheStationsRecentTracksWithTheirArt() throws Exception {
        MainActivity screen = openFromNotification(2);
        final ListView list = shownFragment(screen).getView().findViewById(R.id.lvMain);
        // The fetch runs on another thread, so await lets the main looper run until the list has
        // laid out one row fewer than the playlist holds.
        await(() -> list.getChildCount() == playlist.size() - 1);

        for (int row = 0; row < list.getChildCount(); row++) {
            String line = station.played(row + 1);
            // Limit -1 keeps a trailing empty part, so "Gamma Duo - " splits into two parts with
            // an empty title, while a line with no separator such as "News" gives one part.
            String[] parts = line.split(" - ", -1);
            View item = list.getChildAt(row);
            String title = ((TextView) item.findViewById(R.id.songTitle)).getText().toString();
            String artist = ((TextView) item.findViewById(R.id.songArtist)).getText().toString();
            final ImageView image = item.findViewById(R.id.songImage);
            if (parts.length == 2) {
                // With two parts, the title is the text after the separator and the artist the
                // text before it, and the art must replace the avatar placeholder.
                assertEquals(parts[1] + " by " + parts[0], title + " by " + artist);
                await(() -> image.getDrawable() instanceof BitmapDrawable
                        && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.avatar);
                Bitmap art = ((BitmapDrawable) image.getDrawable()).getBitmap();
                assertEquals(StationStub.colour(line), art.getPixel(0, 0) & 0xFFFFFF);
            } else {
                // With one part, the whole line is the title, the artist is empty and the avatar
                // placeholder stays.
                assertEquals(line + " by ", title + " by " + artist);
                assertEquals(R.drawable.avatar, shadowOf(image.getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void songHistoryRefreshReplacesTheRowsOnTheMainThread() throws Exception {
        Intent intent = shadowOf(notification().actions[2].actionIntent).getSavedIntent();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        final SongHistoryContentFragment history = (SongHistoryContentFragment) shownFragment(screen.get());
        await(() -> history.songs.size() == playlist.size() - 1);
        final Song first = history.songs.get(0);

        // Resumed, the screen fetches again; the list the rows show is left alone until the main thread runs.
        screen.pause().resume();
        // For one real second with no looper idling, the first entry must stay the same object: a
        // refetch finishing on its worker thread may swap the rows only after posting to the main
        // thread.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            assertSame(first, history.songs.get(0));
        }
        // Once await idles the looper, the posted update swaps in new Song objects, with the count
        // unchanged.
        await(() -> history.songs.get(0) != first);
        assertEquals(playlist.size() - 1, history.songs.size());
    }
}
