/*
 * Lets the user pick a sleep delay of up to 23 hours 59 minutes and shows the remaining time while
 * it runs. The lasting timer is kept in ConfigSingleton; this fragment mirrors it with its own
 * CountDownTimer that updates a label each second. When the view is recreated while
 * ConfigSingleton still has a timer, the display resumes from its remaining time instead of
 * showing the pickers. The button label, set by hidePickers and showPickers, decides whether a
 * click starts or stops.
 */
package com.melnetor.me852c90dd;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {

    View v;
    NumberPicker hours;
    NumberPicker minutes;
    TextView hourText;
    TextView minuteText;
    TextView sleepTimer;
    Button timerBtn;
    ConfigSingleton config;
    CountDownTimer countDownTimer;

    public SleepFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.sleep, container, false);
        hours = v.findViewById(R.id.hourPicker);
        minutes = v.findViewById(R.id.minutePicker);
        hourText = v.findViewById(R.id.hourText);
        minuteText = v.findViewById(R.id.minuteText);

        hours.setMinValue(0);
        hours.setMaxValue(23);
        // Wrapping is off, so scrolling stops at 0 and 23 instead of jumping to the other end.
        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);
        sleepTimer = v.findViewById(R.id.sleepTimerView);

        timerBtn = v.findViewById(R.id.sleepTimerBtn);
        config = ConfigSingleton.getInstance();

        // A timer from an earlier view survives in ConfigSingleton; its remaining milliseconds
        // seed the local display timer.
        if (config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (timerBtn.getText() == "Stop") {
                    showPickers();
                    // Stopping cancels both timers: the one in ConfigSingleton and the local
                    // display timer.
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    // Both timers get the same length: 1 hour and 30 minutes gives 3,600,000 +
                    // 1,800,000 = 5,400,000 ms.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue())
                            + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue())
                            + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return v;
    }

    private void startTimer(long time) {
        // Ticks every 1000 ms; each tick reformats the remaining time.
        countDownTimer = new CountDownTimer(time, 1000) {
            public void onTick(long millisUntilFinished) {
                // Hours, then the minutes and seconds left after removing whole larger units:
                // 5,025,000 ms gives 1 hour, 83 - 60 = 23 minutes and 5025 - 4980 = 45 seconds,
                // shown as 01:23:45.
                String hms = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                sleepTimer.setText(hms);

            }

            public void onFinish() {
                // Clearing the field makes onDestroyView skip cancel, and showPickers turns the
                // button back to Start.
                countDownTimer = null;
                showPickers();
            }
        }.start();
    }

    private void hidePickers() {
        timerBtn.setText("Stop");
        // INVISIBLE rather than GONE keeps the pickers' space in the layout.
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a dialog alerting the user about the timer status.
     */
    public void showMsg() {
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setTitle("Sleep Timer Set");
        adb.setMessage("Your sleep timer has been set.");
        // The empty handler relies on the dialog closing itself when its button is pressed.
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alert = adb.create();
        alert.show();
    }

    /**
     * The display countdown belongs to this view; a new view resumes it from ConfigSingleton.
     */
    @Override
    public void onDestroyView() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
