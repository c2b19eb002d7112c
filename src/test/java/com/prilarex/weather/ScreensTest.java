/*
 * Robolectric tests of the two screens. MainActivity shows the current address with its cached
 * weather and updates itself on CURRENT_ADDRESS_CHANGED. SettingActivity lists every setting, and
 * its changes reach the home-screen widget and the ongoing notification at once. Each test seeds
 * preferences and the weather cache through Host before building the activity, because the screens
 * read them during setup.
 */
package com.prilarex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilarex.weather.activities.SettingActivity;
import com.prilarex.weather.database.PreferenceHelper;
import com.prilarex.weather.models.Event;
import com.prilarex.weather.models.Location.Address;
import com.prilarex.weather.widgets.WeatherWidgetProvider;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Context context = Host.context();
    private final Address paris = Host.address("Paris, France", 48.8566, 2.3522);

    @Test
    public void mainScreenShowsTheCurrentAddressAndFollowsItsChanges() {
        // With KEY_CURRENT_LOCATION on, the screen is expected to ask for the fine-location
        // permission and start LocationService; both are checked below.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("KEY_CURRENT_LOCATION", true).commit();
        PreferenceHelper.saveObjectSPR(paris, "KEY_OBJECT_ADDRESS", context);
        // 50°F is cached and the default unit is Celsius, so the screen must show (50 − 32) × 5 /
        // 9 = 10°C.
        Host.cacheWeather(paris, "Fog", 50, System.currentTimeMillis());
        // The OPEN_WIDGET_SETTINGS extra makes the activity also launch SettingActivity, which is
        // checked among the started activities.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("OPEN_WIDGET_SETTINGS", "OPEN_WIDGET_SETTINGS")).setup().get();
        // The screen's content is one TextView, the first child of android.R.id.content; the same
        // view is read again after the address changes.
        TextView text = (TextView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Paris, France\n10\u00b0C (Fog)", text.getText().toString());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        List<ComponentName> started = new ArrayList<>();
        // Every started activity is drained, because SettingActivity need not be the first one.
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) started.add(intent.getComponent());
        assertTrue(started.contains(new ComponentName(context, SettingActivity.class)));
        assertEquals("com.prilarex.weather.service.LocationService", shadowOf(main).getNextStartedService().getComponent().getClassName());

        // Tokyo has no cached weather, so after the event the same view must show the fallback
        // text instead of keeping Paris's values.
        PreferenceHelper.saveObjectSPR(Host.address("Tokyo, Japan", 35.6762, 139.6503), "KEY_OBJECT_ADDRESS", context);
        EventBus.getDefault().post(Event.CURRENT_ADDRESS_CHANGED);
        // Idling the main looper runs the UI update the event caused before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tokyo, Japan\nNo weather yet", text.getText().toString());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsListEverySettingAndApplyChangesAtOnce() throws Exception {
        Host.saveAddresses(paris);
        Host.cacheWeather(paris, "Fog", 50, System.currentTimeMillis());
        // A widget is created so that the unit change below can be read from its current view.
        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(WeatherWidgetProvider.class, R.layout.widget_weather);
        // The KEY_LOCATION_WIDGET extra names the address whose settings are opened, and that name
        // becomes the title.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent().putExtra("KEY_LOCATION_WIDGET", "Paris, France")).setup().get();
        assertEquals("Paris, France", settings.getTitle().toString());
        for (String key : new String[]{"KEY_CURRENT_LOCATION", "KEY_TEMPERATURE", "WIND_SPEED_UNIT", "KEY_FULL_ADDRESS",
                "KEY_NOTIFICATION", "KEY_NOTIFICATION_ONGOING", "KEY_LOCK_SCREEN", "KEY_NEWS", "KEY_DARK_BACKGROUND_ENABLE",
                "KEY_WIDGET_SETTING_ICON", "KEY_CALENDAR_SHORTCUT", "KEY_ALARM_SHORTCUT"}) {
            // The key is the assertion message, so a failure names the missing preference.
            assertNotNull(key, settings.findPreference(key));
        }

        ((ListPreference) settings.findPreference("KEY_TEMPERATURE")).setValue("true");
        // The value "true" selects Fahrenheit, so once the main looper runs, the widget shows the
        // cached 50 unconverted as 50°F.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("50\u00b0F", ((TextView) shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId)
                .findViewById(R.id.tv_widget_temperature)).getText().toString());

        ((CheckBoxPreference) settings.findPreference("KEY_NOTIFICATION_ONGOING")).setChecked(true);
        // Ticking KEY_NOTIFICATION_ONGOING asks for a service, and running it posts notification
        // id 1200 in the unit just chosen.
        Host.runStartedServices();
        Notification ongoing = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1200);
        assertEquals("50\u00b0F (Fog)", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
