/*
 * Runs playback as a started service that owns a media-style notification and a media session, and
 * keeps both in step with the playback controlled through ConfigSingleton. Commands arrive as
 * intents in onStartCommand. The start command puts the service in the foreground, starts the
 * now-playing poller and hooks the play, stop and error listeners. Play, pause and quit drive
 * ConfigSingleton directly, while those listeners switch the notification between its Play and
 * Pause layouts and report state to the app and the session. One NotificationCompat.Builder, made
 * in onCreate, is shared by every notification method, so title, text and icon persist while the
 * actions are rebuilt.
 */
package com.melnetor.me852c90dd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {

    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;
    /**
     * The now-playing poller. It stays null until the first start command, and onStartCommand uses
     * that to tell a first start from a repeat.
     */
    private Thread thread;
    private ConfigSingleton configSingleton;
    /**
     * Built once in onCreate and reused by every layout for its Alarm and Song History buttons.
     */
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;
    private MediaSessionCompat mSession;

    /**
     * Holds downloaded bitmaps by URL, since the poller asks for an image on every five-second
     * tick.
     */
    private MemoryCache cache = new MemoryCache();

    public PlayerService() {
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app's process get them.
     */
    public static final String BROADCAST_AUDIO_PLAY = "com.melnetor.me852c90dd.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.melnetor.me852c90dd.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.melnetor.me852c90dd.player.broadcast.audio.buffering";
    public static final String BROADCAST_UPDATE = "com.melnetor.me852c90dd.player.broadcast.update";

    public static final String ACTION_MAIN = "com.melnetor.me852c90dd.player.action.main";
    public static final String INTENT_START = "com.melnetor.me852c90dd.player.intent.start";
    public static final String INTENT_PLAY = "com.melnetor.me852c90dd.player.intent.play";
    public static final String INTENT_PAUSE = "com.melnetor.me852c90dd.player.intent.pause";
    public static final String INTENT_QUIT = "com.melnetor.me852c90dd.player.intent.quit";
    public static final String INTENT_ALARM = "com.melnetor.me852c90dd.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.melnetor.me852c90dd.player.intent.history";

    /**
     * Id to identify a media state notification.
     */
    private static final int NOTIFICATION_ID = 1337;

    /**
     * On Android 8.0 and later a notification is shown only on an existing channel, so onCreate
     * creates this one first.
     */
    private static final String CHANNEL_ID = "media_playback_channel";

    /**
     * Runs when the app's task is removed and tears down in turn: playback, notification, poller,
     * receivers, foreground state, the service and the shared ConfigSingleton, then the whole
     * process.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);
        // thread is only assigned by INTENT_START; a task removed before that has no thread to stop.
        if (thread != null) {
            thread.interrupt();
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, such as after a quit already removed it; the catch lets teardown continue.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopForeground(true);
        stopSelf();
        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        // Killing the process ends every thread and all static state, so it has to come last.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Prepares everything that does not depend on a command: receivers, ConfigSingleton, pending
     * intents, channel, media session and the base builder. onStartCommand relies on builder and
     * configSingleton being set here first.
     */
    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();
        // Both receivers live for the lifetime of this service and are unregistered on Quit and in
        // onTaskRemoved.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        configSingleton = ConfigSingleton.getInstance();

        //Creating an intent which will open the MainActivity
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 is shared by the PendingIntents below; they stay distinct because their
        // intents differ in target or action.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        /**
         * Creating an intent to stop the player and quitting the service upon calling it.
         */
        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        PendingIntent pquitIntent = PendingIntent.getService(this, 0, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent aIntent = new Intent(this, MainActivity.class);
        aIntent.setAction(INTENT_ALARM);
        aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        alarmIntent = PendingIntent.getActivity(this, 0, aIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent hIntent = new Intent(this, MainActivity.class);
        hIntent.setAction(INTENT_HISTORY);
        hIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0, hIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // This is needed for android 8.0 notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Playback Notification", NotificationManager.IMPORTANCE_LOW);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Its token goes to the MediaStyle below; its playback state is later set by the play
        // command and the audio listeners.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        /**
         * Creating a builder for the notification without an action button.
         */
        builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(
                        new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                .setCancelButtonIntent(pquitIntent)
                                .setShowCancelButton(true)
                                .setShowActionsInCompactView(0, 1, 2)
                                .setMediaSession(mSession.getSessionToken())
                )
                .setContentInfo("Stopped")
                .setShowWhen(false);

        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null leaves the service start-only; it is controlled by intents.
        return null;
    }

    /**
     * Returns a play notification builder for a paused state.
     *
     * @return a NotificationCompat.Builder
     */
    private NotificationCompat.Builder getPlayNotification() {
        //create intents
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);
        // Request code 0 and flags 0 with an intent equal to the one in getBufferingNotification,
        // so both return the same PendingIntent.
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);

        // builder is shared and addAction appends, so clearing first leaves exactly Alarm, Play
        // and Song History. Each layout adds three actions, matching the compact-view indices 0, 1
        // and 2 set in onCreate.
        builder.mActions.clear();
        /**
         * Adding the play intent built earlier to allow starting the music
         * and setting the content info to Stopped so the user can see that we are
         * currently stopped.
         */
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pIntent)
                .addAction(R.drawable.ic_history_black_24dp,"Song History", historyIntent)
                .setContentInfo("Stopped");
    }

    /**
     * Returns a buffering notification builder for a loading state.
     *
     * @return a NotificationCompat.Builder
     */
    private NotificationCompat.Builder getBufferingNotification() {
        //create intents
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);

        // Keeps the stopped layout's three buttons, so Play stays available while loading;
        // Html.fromHtml makes the label bold.
        builder.mActions.clear();
        /**
         * Adding the play intent built earlier and setting the content info
         * to Buffering so the user can see that the stream is loading.
         */
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pIntent)
                .addAction(R.drawable.ic_history_black_24dp,"Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * Returns a pause notification builder for a playing state.
     *
     * @return a NotificationCompat.Builder
     */
    private NotificationCompat.Builder getPauseNotification() {
        //create intents.
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PAUSE);
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);

        // The middle button now sends INTENT_PAUSE; onStartCommand answers with stopMedia, and the
        // stop listener then restores the Play layout.
        builder.mActions.clear();
        /**
         * adding the PAUSE action here and setting the content info to Now Playing,
         * so the user knows as well.
         */
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pIntent)
                .addAction(R.drawable.ic_history_black_24dp,"Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Changes only title, text and large icon; the actions and content info set by the last layout
     * method stay.
     */
    private NotificationCompat.Builder getUpdatedNotification(String track, String artist, Bitmap albumArt) {

        return builder.setContentTitle(track)
                .setContentText(artist)
                .setLargeIcon(albumArt);
    }

    /**
     * Uses the foreground notification's ID, so it replaces that notification instead of adding
     * another. Called from the poller thread.
     */
    private void updateNowPlaying(String track, String artist, Bitmap albumArt) {
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(track, artist, albumArt).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Under START_STICKY the system may recreate the service with a null intent; that command
        // is ignored and the service waits for the next one.
        if (intent != null && intent.getAction() != null) {
            // Set before any action below, so ConfigSingleton holds this service's context when
            // startMedia or stopMedia runs.
            configSingleton.setParentContext(getBaseContext());

            // A repeated INTENT_START (MainActivity sends one each time it is created) leaves a
            // running service as it is.
            if (intent.getAction().equals(INTENT_START) && thread == null) {
                // Enters the foreground in the stopped layout, then starts the poller and the
                // listeners that later switch layouts.
                startForeground(NOTIFICATION_ID, getPlayNotification().build());
                startUpdaterThread();
                bindAudioEvents();
            }

            // Reports buffering to the app and the session at once, then starts media; the Pause
            // layout replaces the buffering one when ConfigSingleton calls the play listener.
            if (intent.getAction().equals(INTENT_PLAY)) {
                PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_BUFFERING, 0, 0).build()));
                configSingleton.startMedia();
                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
            }
            // Only stops media; the notification, broadcast and session update come from the stop
            // listener.
            if (intent.getAction().equals(INTENT_PAUSE)) {
                configSingleton.stopMedia();
            }
            // Quitting stops the updater thread, the receivers, foreground and the service.
            if (intent.getAction().equals(INTENT_QUIT)) {
                // The poller checks the interrupt flag only when its runnable runs: before its
                // work it quits the Looper, after it the repost is skipped.
                thread.interrupt();
                try {
                    unregisterReceiver(networkStateReceiver);
                    unregisterReceiver(phoneStateReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                configSingleton.stopMedia();
                stopForeground(true);
                stopSelf();
            }
        }
        return START_STICKY;
    }

    /**
     * Registers the ConfigSingleton callbacks that turn playback events into layouts, broadcasts
     * and session states. They share one PlaybackState.Builder, and each call overwrites its state
     * before building.
     */
    private void bindAudioEvents() {
        final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // false keeps the Play notification on screen but drops foreground status, so the
                // system may stop the service while nothing plays.
                stopForeground(false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_STOPPED, 0, 0).build()));
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_PLAYING, 0, 0).build()));
            }
        });

        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                // Falls back to the stopped layout like onStop, but sends no broadcast and leaves
                // the session state as it was.
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });
    }

    /**
     * Runs a Looper on a new thread and polls every five seconds, keeping network calls and image
     * downloads off the main thread.
     */
    private void startUpdaterThread() {
        thread = new Thread() {
            @Override
            public void run() {
                // new Handler() binds to the calling thread's Looper and throws without one, so
                // Looper.prepare must come first.
                Looper.prepare();
                Handler h = new Handler();
                h.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // An interrupted thread (Quit) posts nothing more and ends its Looper.
                        if (thread.isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }
                        if (configSingleton.isPlaying) {
                            // A null response skips this tick; the next is still scheduled below.
                            JSONObject json = APIManager.getDataFromServer("NowPlaying");
                            if (json != null) {
                                try {
                                    JSONObject track = json.getJSONObject("current_track");
                                    String artist;
                                    String title;
                                    // Titles follow "Artist - Title": "Foo - Bar" gives artist Foo
                                    // and title Bar. A title without the separator is shown whole
                                    // with an empty artist; with more separators only the first
                                    // two pieces are used.
                                    if (!track.getString("title").contains(" - ")) {
                                        title = track.getString("title");
                                        artist = "";
                                    } else {
                                        String[] separated = track.getString("title").split(" - ", -1); // "Artist - Title"
                                        title = separated[1];
                                        artist = separated[0];
                                    }
                                    // Track artwork is used only for a live stream with an artwork
                                    // setting other than none; otherwise the logo image from
                                    // ConfigSingleton is shown.
                                    if (configSingleton.getLive() && (configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none"))) {
                                        updateNowPlaying(title, artist, getBitmapFromURL(track.getString("artwork_url_large")));
                                    } else {
                                        updateNowPlaying(title, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                                    }
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));
                                } catch (JSONException e) {
                                    // A missing key is logged and this tick shows no update; the
                                    // repost below still runs.
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }
                        if (!thread.isInterrupted()) {
                            // Reposting after the work keeps a five-second gap after each tick, so
                            // slow downloads stretch the period.
                            h.postDelayed(this, 5000);
                        }
                    }
                }, 5000);

                // Dispatches posted runnables until quit is called above, after which run returns
                // and the thread ends.
                Looper.loop();
            }
        };

        thread.start();
    }

    /**
     * Loads a bitmap from the given URL, using the memory cache when possible.
     */
    private Bitmap getBitmapFromURL(String strURL) {
        Bitmap bitmap = null;
        try {
            bitmap = cache.get(strURL);
            // Only a cache miss opens a connection; the result is stored under the same URL
            // string.
            if (bitmap == null) {
                URL url = new URL(strURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, and that null is passed to
                // cache.put as well.
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                cache.put(strURL, bitmap);
            }
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad URL string and a network error
            // both end here and return null as the large icon.
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }
}
