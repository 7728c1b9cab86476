/*
 * Hands the application context to ConfigSingleton, then sends PlayerService the start intent.
 * Each later command from a button goes the same way, as a startService intent carrying an action.
 * The screen does not watch the player itself: PlayerService's play, stop and buffering broadcasts
 * drive showState, and onCreate first sets that state from isPlaying, so a screen opened
 * mid-playback shows the right label.
 */
package com.melnetor.me852c90dd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Main screen: starts PlayerService, plays and pauses the stream, and opens the sleep timer and the
 * song history, also when the notification's Alarm or Song History action opens it.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Package-visible so the tests can read the label and the status text.
     */
    Button playPauseBtn;
    TextView statusText;

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showState(intent.getAction());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        final ConfigSingleton config = ConfigSingleton.getInstance();
        // The application context, not the activity, so the singleton does not keep this activity
        // alive after it is destroyed.
        config.setParentContext(getApplicationContext());
        sendToPlayer(PlayerService.INTENT_START);

        playPauseBtn = findViewById(R.id.playPauseBtn);
        statusText = findViewById(R.id.statusText);
        playPauseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Decided from isPlaying at click time; while buffering it is still false, so a
                // click then sends Play again.
                sendToPlayer(config.getIsMusicPlaying() ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });
        findViewById(R.id.sleepBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFragment(new SleepFragment());
            }
        });
        findViewById(R.id.historyBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFragment(new SongHistoryContentFragment());
            }
        });

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        // Registered with the local manager, so only broadcasts sent inside this app reach it;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);
        showState(config.getIsMusicPlaying() ? PlayerService.BROADCAST_AUDIO_PLAY : PlayerService.BROADCAST_AUDIO_STOP);

        // Only on a first creation, because after a configuration change the fragment manager
        // restores the shown fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            if (PlayerService.INTENT_ALARM.equals(getIntent().getAction())) {
                showFragment(new SleepFragment());
            } else if (PlayerService.INTENT_HISTORY.equals(getIntent().getAction())) {
                showFragment(new SongHistoryContentFragment());
            }
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onDestroy();
    }

    private void sendToPlayer(String action) {
        startService(new Intent(this, PlayerService.class).setAction(action));
    }

    private void showFragment(Fragment fragment) {
        // With the replace on the back stack, Back returns to the bare main screen instead of
        // closing the activity.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void showState(String broadcast) {
        // Any action other than play counts as not playing; buffering differs from stop only in
        // the status text, so the button reads Play for both.
        boolean playing = PlayerService.BROADCAST_AUDIO_PLAY.equals(broadcast);
        playPauseBtn.setText(playing ? "Pause" : "Play");
        statusText.setText(playing ? "Now Playing"
                : PlayerService.BROADCAST_AUDIO_BUFFERING.equals(broadcast) ? "Buffering..." : "Stopped");
    }
}
