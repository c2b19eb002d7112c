/*
 * Robolectric tests of boot and the lock screen. A boot broadcast must restore each feature whose
 * setting is on, the phone-state receiver must stop or start LockScreenService as audio focus
 * moves, and LockScreenService must add a view when the screen turns off. The helpers turn
 * settings on, drain started services as short class names, list views added through the
 * WindowManager, and send a broadcast then idle the main looper so receivers run. Paris is saved
 * as the only address before each test.
 */
package com.prilarex.weather.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.prilarex.weather.Host;
import com.prilarex.weather.R;
import com.prilarex.weather.models.Location.Address;
import com.prilarex.weather.service.LockScreenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootAndLockScreenTest {
    private final Context context = Host.context();
    /**
     * This shadow records started and stopped service intents and sent broadcasts for the whole
     * application; each getNext call consumes the intent it returns.
     */
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    private final Address paris = Host.address("Paris, France", 48.8566, 2.3522);

    @Before
    public void setUp() {
        Host.saveAddresses(paris);
    }

    private void turnOn(String... keys) {
        for (String key : keys) PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, true).commit();
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            // Short class names are relative to the app package, for example
            // .service.LocationService.
            names.add(intent.getComponent().getShortClassName());
        }
        return names;
    }

    private List<View> windowViews() {
        // These are the views that code under test added through the WindowManager, such as the
        // news overlay and the lock-screen view.
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before the
        // test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootRestoresEverySettingThatIsOn() {
        turnOn("KEY_NEWS", "KEY_NOTIFICATION_ONGOING", "KEY_NOTIFICATION", "KEY_LOCK_SCREEN");
        // The overlay permission is granted so that the news view can be drawn.
        ShadowSettings.setCanDrawOverlays(true);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The one window view is the news overlay, whose close button is clicked at the end.
        assertEquals(1, windowViews().size());
        // The three services must start in this order. LocationService is started on boot even
        // with every setting off, as the next test shows.
        assertEquals(List.of(".service.NotificationService", ".service.LockScreenService", ".service.LocationService"), startedServices());
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // Two alarms are set, and one of them must carry HOUR_OF_DAY 7 in the intent saved inside
        // its PendingIntent.
        assertEquals(2, alarms.size());
        assertTrue(alarms.stream().anyMatch(alarm -> shadowOf(alarm.operation).getSavedIntent().getIntExtra("HOUR_OF_DAY", 0) == 7));
        windowViews().get(0).findViewById(R.id.btn_close_news).performClick();
        assertTrue(windowViews().isEmpty());
    }

    @Test
    public void bootWithSettingsOffOrNoOverlayPermissionStartsOnlyLocation() {
        turnOn("KEY_NEWS");
        // Without the overlay permission, KEY_NEWS alone must add no view, start no service but
        // LocationService and set no alarm.
        ShadowSettings.setCanDrawOverlays(false);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(windowViews().isEmpty());
        assertEquals(List.of(".service.LocationService"), startedServices());
        assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void lockScreenReceiverStartsTheServiceOnFocusChangesAndStopsItForCalls() throws Exception {
        // With KEY_LOCK_SCREEN off, a phone-state broadcast only stops LockScreenService.
        broadcast(new Intent("android.intent.action.PHONE_STATE"));
        assertEquals(LockScreenService.class.getName(), application.getNextStoppedService().getComponent().getClassName());

        turnOn("KEY_LOCK_SCREEN");
        broadcast(new Intent("android.intent.action.PHONE_STATE"));
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With the setting on, the receiver requests audio focus. Its listener is taken from the
        // last request and is driven by hand.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // A focus loss and a focus gain each start LockScreenService, so it is started twice.
        assertEquals(List.of(".service.LockScreenService", ".service.LockScreenService"), startedServices());

        audioManager.setMode(AudioManager.MODE_RINGTONE);
        // During ringing, a transient loss stops the service from a thread of its own. The count
        // taken here lets the test wait until that thread has ended before it goes on.
        int threads = Thread.activeCount();
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // The one-slot array lets the lambda keep the intent it pops, because
        // getNextStoppedService removes it from the queue.
        Intent[] stopped = new Intent[1];
        Host.waitFor(() -> (stopped[0] = application.getNextStoppedService()) != null);
        assertEquals(LockScreenService.class.getName(), stopped[0].getComponent().getClassName());
        Host.waitFor(() -> Thread.activeCount() <= threads);
        assertTrue("the deferred check's thread ends", Thread.activeCount() <= threads);

        // With no addresses saved, a focus loss starts nothing.
        Host.saveAddresses();
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(application.getNextStartedService());
    }

    @Test
    public void lockScreenShowsOnScreenOffUntilTappedOrStopped() {
        Host.cacheWeather(paris, "Fog", 50, System.currentTimeMillis());
        // The service is created but never started, and the screen-off broadcast below is still
        // handled.
        ServiceController<LockScreenService> service = Robolectric.buildService(LockScreenService.class).create();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The view must end with the address and 50°F shown as 10°C; the text before that is not
        // checked.
        assertTrue(((TextView) windowViews().get(0)).getText().toString().endsWith("\nParis, France\n10\u00b0C (Fog)"));
        windowViews().get(0).performClick();
        assertTrue(windowViews().isEmpty());
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(1, windowViews().size());
        // Destroying the service removes the view that the second screen-off added.
        service.destroy();
        assertTrue(windowViews().isEmpty());
    }
}
