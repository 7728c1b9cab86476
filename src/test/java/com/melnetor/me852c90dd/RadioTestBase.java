package com.melnetor.me852c90dd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.StationStub;

/**
 * Starts the station stand-in where the app's settings point, and tells Robolectric's media player
 * about the stream, as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RadioTestBase {
    /** "Gamma Duo - " stands twice, so that the history holds it whichever track is playing. */
    List<String> playlist = Arrays.asList("Alpha Band - First Song", "Station ID", "Beta Trio - Second Song", "Gamma Duo - ", "News", "Gamma Duo - ");
    StationStub station;
    /**
     * 600000 ms of stream with a 500 ms preparation delay, so a one-second idle after Play
     * finishes preparing.
     */
    ShadowMediaPlayer.MediaInfo streamInfo = new ShadowMediaPlayer.MediaInfo(600000, 500);
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startStation() throws Exception {
        station = new StationStub(playlist, 3600);
        // The port comes from api_url, so the app's requests reach this stub.
        station.start(Uri.parse(app.getString(R.string.api_url)).getPort());
        // Robolectric's media player only prepares data sources registered like this.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)), streamInfo);
    }

    @After
    public void stopStation() {
        station.stop();
        // Without the reset, isPlaying, the timer and the listeners would carry over into the next
        // test.
        ConfigSingleton.resetInstance();
    }

    /** Creates PlayerService and hands it the intent, as Android does with a started service. */
    PlayerService startService(Intent intent) {
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class, intent);
        // The start id is 1 here; send uses 2 on the same instance.
        return controller.create().startCommand(0, 1).get();
    }

    static void send(PlayerService service, String action) {
        // Calls onStartCommand directly on the running instance, then runs the main-thread work it
        // posted.
        service.onStartCommand(new Intent(action), 0, 2);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
    }

    String info() {
        return notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString();
    }

    String actions() {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : notification().actions) {
            titles.append(action.title).append('/');
        }
        return titles.toString();
    }

    /** Lets the main Looper run until the condition holds, as work on other threads finishes. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s of real time, checking every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Like await, with the clock going on a second at a time: the updater thread schedules each poll
     * by the clock only once it runs, so a single jump of the clock may come before it.
     */
    static void awaitPoll(Callable<Boolean> condition) throws Exception {
        await(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return condition.call();
        });
    }
}
