/*
 * Starts the lock-screen service based on audio focus. Each broadcast first checks the lock-screen
 * preference and disables the feature when it is off; otherwise it requests voice-call audio focus
 * and leaves the decision to the focus listener. Focus gain, permanent loss or duckable loss
 * starts LockScreenService if at least one saved address exists. A transient loss instead checks
 * the audio mode 100 ms later and disables the lock screen while the phone rings or a call is
 * active. The audioManager field must be set in onReceive before requestAudioFocus and its delayed
 * check read it.
 */
package com.prilarex.weather.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.utility.DebugLog;
import com.prilarex.weather.utils.WeatherUtils;
import com.prilarex.weather.database.ApplicationModules;
import com.prilarex.weather.database.PreferenceHelper;
import com.prilarex.weather.service.LockScreenService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LockScreenReceiver extends BroadcastReceiver {
    /**
     * Shared by onReceive, requestAudioFocus and the delayed mode check; it stays null until
     * onReceive runs.
     */
    private AudioManager audioManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!PreferenceHelper.isLockScreenEnable(context)) {
            WeatherUtils.disableLockScreen(context);
            return;
        }

        String action = intent.getAction();

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The application context is kept by the listener for later service starts, so it must
        // outlive this receiver.
        requestAudioFocus(context.getApplicationContext(), action);
    }

    private void startLockScreenService(Context context, String action) {
        if (context == null) {
            return;
        }
        try {
            Intent intentService = new Intent(context, LockScreenService.class);

            // With no saved addresses the service is not started at all.
            if (!ApplicationModules.getAddressList(context).isEmpty())
                context.startService(intentService);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Precondition: audioManager must already be assigned, otherwise the request at the end throws
     * a NullPointerException.
     */
    public void requestAudioFocus(Context context, String action) {
        AudioManager.OnAudioFocusChangeListener afChangeListener = focusChange -> {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                startLockScreenService(context, action);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Check the audio mode a moment later: ringing or in a call disables the lock screen
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.schedule(() -> {
                    DebugLog.loge("onAudioFocusChange defer mode = " + audioManager.getMode());
                    switch (audioManager.getMode()) {
                        // Any other mode, such as normal playback, leaves the lock screen as it
                        // is.
                        case AudioManager.MODE_RINGTONE:
                        case AudioManager.MODE_IN_CALL:
                            WeatherUtils.disableLockScreen(context);
                            break;
                    }
                }, 100, TimeUnit.MILLISECONDS);
                // The delayed check still runs; the thread ends after it.
                executor.shutdown();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                DebugLog.loge("onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                startLockScreenService(context, action);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                startLockScreenService(context, action);
            }
        };

        // The listener runs later when focus changes; this call only registers it on the
        // voice-call stream.
        audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
    }
}
