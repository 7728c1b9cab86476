/*
 * Exercises PlayerService alone, with no activity, against a one-track station; each case creates
 * the service with the start intent and then hands it actions through send. The posted
 * notification shows what the service did, through its info text, action titles, title and large
 * icon, with ConfigSingleton's isPlaying beside it. Simulated time from ShadowLooper drives the
 * media player, and awaitPoll moves it a second at a time so the poll thread's fetches come due.
 */
package com.melnetor.me852c90dd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import stubs.StationStub;

public class PlayerServiceTest extends RadioTestBase {
    PlayerService service;

    {
        playlist = Collections.singletonList("Alpha Band - First Song");
    }

    @Before
    public void startPlayerService() {
        // The intent carries only an action and no component; buildService still creates
        // PlayerService and hands it this intent.
        service = startService(new Intent(PlayerService.INTENT_START));
    }

    private void play() {
        send(service, PlayerService.INTENT_PLAY);
        // One simulated second covers the 500 ms preparation delay set in RadioTestBase, so play()
        // returns with the stream playing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void assertStoppedWithPlay() {
        assertFalse(ConfigSingleton.getInstance().isPlaying);
        assertEquals("Stopped", info());
        assertEquals("Alarm/Play/Song History/", actions());
    }

    private String title() {
        return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void playBuffersThenShowsNowPlayingWithPause() {
        send(service, PlayerService.INTENT_PLAY);
        assertEquals("Buffering...", info());
        // Still false here, because isPlaying turns true only in the prepared callback.
        assertFalse(ConfigSingleton.getInstance().isPlaying);

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ConfigSingleton.getInstance().isPlaying);
        assertEquals("Now Playing", info());
        assertEquals("Alarm/Pause/Song History/", actions());
    }

    @Test
    public void pauseStopsWithPlay() {
        play();
        send(service, PlayerService.INTENT_PAUSE);
        assertStoppedWithPlay();
    }

    @Test
    public void pollShowsTheStationsCurrentTrackWithItsArt() throws Exception {
        play();
        // awaitPoll keeps the clock moving until a poll answer has filled the notification title.
        awaitPoll(() -> !title().isEmpty());

        assertEquals("First Song", title());
        assertEquals("Alpha Band", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Bitmap art = notification().getLargeIcon().getBitmap();
        assertEquals(StationStub.colour(station.nowPlaying()), art.getPixel(0, 0) & 0xFFFFFF);

        // Nothing after the separator: the artist alone, and the poll goes on.
        station.stop();
        playlist = Collections.singletonList("Alpha Band - ");
        startStation();
        awaitPoll(() -> title().isEmpty());
        assertEquals("Alpha Band", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void streamFailureLeavesPlayAndDropsForeground() {
        // The player raises an error 2000 ms into playback; play() covers only about the first
        // half second of playback, so the stream is still playing at the next check.
        streamInfo.scheduleErrorAtOffset(2000, 1, 0);
        play();
        assertEquals("Now Playing", info());

        // Three more simulated seconds pass the 2000 ms offset, so the error listener calls
        // connectionError and the service leaves the foreground.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertStoppedWithPlay();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void lostNetworkStopsPlaybackAndDropsForeground() {
        play();
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // A connectivity broadcast without the no-connectivity extra is ignored, and playback goes
        // on.
        service.sendBroadcast(connectivity);
        idle();
        assertTrue(ConfigSingleton.getInstance().isPlaying);

        service.sendBroadcast(connectivity.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idle();
        assertStoppedWithPlay();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void phoneCallStopsPlayback() {
        play();
        // Ringing is enough to stop playback; the receiver treats off-hook the same way.
        service.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle();
        assertStoppedWithPlay();
    }

    @Test
    public void repeatedStartKeepsNowPlaying() {
        play();
        // A second start intent must not reset the notification to Stopped or swap Pause back to
        // Play.
        send(service, PlayerService.INTENT_START);
        assertEquals("Now Playing", info());
        assertEquals("Alarm/Pause/Song History/", actions());
    }

    @Test
    public void quitStopsEverythingAndNoPollBringsTheNotificationBack() throws Exception {
        play();
        send(service, PlayerService.INTENT_QUIT);
        assertFalse(ConfigSingleton.getInstance().isPlaying);
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Quit also unregisters the connectivity receiver.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));

        // Ten simulated seconds and one real second give any pending poll time to finish; an
        // answer arriving after quit must not post the notification again.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Thread.sleep(1000);
        idle();
        assertNull(notification());
    }

    @Test
    public void swipingAwayTearsDown() {
        play();
        ConfigSingleton config = ConfigSingleton.getInstance();
        service.onTaskRemoved(null);
        assertFalse(config.isPlaying);
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Swiped away before the start intent arrived.
        PlayerService created = Robolectric.buildService(PlayerService.class).create().get();
        created.onTaskRemoved(null);
        assertTrue(shadowOf(created).isStoppedBySelf());
    }
}
