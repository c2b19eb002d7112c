/*
 * Base for home-screen weather widget providers: concrete subclasses supply the layout, row count,
 * widget class and the actual rendering, while this class handles sizing, click wiring and action
 * dispatch. onUpdate reloads the address count and unit settings, then calls renderWidget once per
 * widget id. onAppWidgetOptionsChanged stores the widget's maximum height under a per-row-count
 * preference key, and the size checks later read that stored height back. Every button is a
 * broadcast PendingIntent aimed at the concrete provider class and carrying an action extra.
 * onReceive routes those actions to the navigator, the refresh service, list paging or the
 * calendar and alarm shortcuts, sharing refresh and paging state through WidgetStateStore.
 */
package com.prilarex.weather.widgets.base;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.prilarex.weather.MainActivity;
import com.prilarex.weather.R;
import com.prilarex.weather.activities.SettingActivity;
import com.prilarex.weather.custom.BlurEffect;
import com.prilarex.weather.utils.DateFormatter;
import com.prilarex.weather.utils.ContextUtils;
import com.prilarex.weather.utils.WeatherUtils;
import com.prilarex.weather.utils.IconMapper;
import com.prilarex.weather.database.ApplicationModules;
import com.prilarex.weather.models.Location.Address;
import com.prilarex.weather.models.WindSpeed;
import com.prilarex.weather.models.weather.WeatherEntity;
import com.prilarex.weather.service.WidgetService;
import com.prilarex.weather.widgets.WidgetNavigator;
import com.prilarex.weather.widgets.WidgetSettingsHelper;
import com.prilarex.weather.widgets.WidgetStateStore;
import com.prilarex.weather.widgets.hourly.WidgetDailyService;
import com.prilarex.weather.widgets.hourly.WidgetHourlyService;

import java.util.Calendar;
import java.util.TimeZone;

public abstract class BaseWidgetProvider extends AppWidgetProvider {
    /**
     * Starts as Celsius; updateUnitPreferences sets it to "F" or "C" from the stored setting.
     */
    protected String temperatureUnit = "C";
    /**
     * Either "12h" or "24h" after updateUnitPreferences; the empty views treat any value other
     * than "12h" as 24-hour.
     */
    protected String timeFormat = "12h";

    /**
     * Number of saved addresses, recounted at the start of every onUpdate before any widget is
     * rendered.
     */
    protected int addressCount = 0;

    /**
     * Created lazily in onReceive the first time a non-empty widget action arrives.
     */
    protected WidgetNavigator navigator;

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // All preference writes and the widget refresh below go through this wrapped context
        // rather than the raw one.
        context = ContextUtils.wrapContext(context);

        // Expects the options bundle to carry the max height; the cast unboxes the stored Integer
        // value.
        int maxHeight = (int) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // Each row count has its own key and threshold (100, 224, 345, 468), the same values
        // isMediumEnough uses, so the large-layout flag ends up true exactly when isMediumEnough
        // would be. Example: a two-row widget reporting 230 stores 230 under the TWO_ROW key and
        // sets the flag to true. For a row count outside 1 to 4, nothing is stored and the flag is
        // left as it was.
        if (getRowCount() == 1) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", maxHeight);
            if (maxHeight >= 100) {
                WidgetStateStore.setLargeLayout(context, true);
            } else {
                WidgetStateStore.setLargeLayout(context, false);
            }
        } else if (getRowCount() == 2) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", maxHeight);
            if (maxHeight >= 224) {
                WidgetStateStore.setLargeLayout(context, true);
            } else {
                WidgetStateStore.setLargeLayout(context, false);
            }
        } else if (getRowCount() == 3) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", maxHeight);
            if (maxHeight >= 345) {
                WidgetStateStore.setLargeLayout(context, true);
            } else {
                WidgetStateStore.setLargeLayout(context, false);
            }
        } else if (getRowCount() == 4) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", maxHeight);
            if (maxHeight >= 468) {
                WidgetStateStore.setLargeLayout(context, true);
            } else {
                WidgetStateStore.setLargeLayout(context, false);
            }
        }
        // setLargeLayout takes no widget id, so the flag is shared; every widget is redrawn, not
        // only the one whose size changed.
        WeatherUtils.updateAllWidgets(context);

        DebugLog.loge("\n---------------\n" +
                "Row: " + getRowCount() + "\n" +
                "maxHeight: " + maxHeight + "\n" +
                "---------------");
    }

    /**
     * Reads the height stored by onAppWidgetOptionsChanged for this provider's row count,
     * defaulting to 1, so a widget whose size was never reported fails the check. Thresholds 89,
     * 198, 308 and 417 sit below the medium ones. Example: a two-row widget storing 210 passes
     * here (210 >= 198) but fails isMediumEnough (210 < 224).
     */
    protected boolean isLargeEnough(Context context) {
        String deviceModel = Build.MODEL;
        if (getRowCount() == 1) {
            // A device model starting with SM-G950F passes regardless of stored height, but only
            // for one- and two-row widgets.
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 89
                    // workaround for the SM-G950F model
                    || deviceModel.startsWith("SM-G950F")) {
                return true;
            }
        } else if (getRowCount() == 2) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 198
                    // workaround for the SM-G950F model
                    || deviceModel.startsWith("SM-G950F")) {
                return true;
            }
        } else if (getRowCount() == 3) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 308) {
                return true;
            }
        } else if (getRowCount() == 4) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 417) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the same per-row thresholds as the large-layout flag set in onAppWidgetOptionsChanged;
     * an unknown row count or an unstored height gives false.
     */
    protected boolean isMediumEnough(Context context) {
        if (getRowCount() == 1) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 100) {
                return true;
            }
        } else if (getRowCount() == 2) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 224) {
                return true;
            }
        } else if (getRowCount() == 3) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 345) {
                return true;
            }
        } else if (getRowCount() == 4) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 468) {
                return true;
            }
        }

        return false;
    }

    /**
     * Highest thresholds of the three checks (125, 270, 415, 560). For a given row count, a widget
     * that passes here also passes isMediumEnough and isLargeEnough.
     */
    protected boolean isTallEnough(Context context) {
        if (getRowCount() == 1) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 125) {
                return true;
            }
        } else if (getRowCount() == 2) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 270) {
                return true;
            }
        } else if (getRowCount() == 3) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 415) {
                return true;
            }
        } else if (getRowCount() == 4) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 560) {
                return true;
            }
        }

        return false;
    }

    /**
     * Combines the short weekday name ("EEE" pattern) with the default formatted date for the
     * given timezone id. If the formatted date does not already begin with the weekday, the
     * weekday is prepended. Example: weekday "Mon" and date "12 Mar" give "Mon, 12 Mar".
     */
    protected String formatDateLabel(Context context, String timezoneId) {
        StringBuilder dateLabelBuilder = new StringBuilder();

        String currentDate = DateFormatter.formatDate(context, System.currentTimeMillis(), timezoneId, "EEE");
        String formattedDate = DateFormatter.formatDate(context, System.currentTimeMillis(), timezoneId);

        // Prevents a doubled weekday when the default date format already starts with it.
        if (!formattedDate.startsWith(currentDate)) {
            dateLabelBuilder.append(currentDate);
            dateLabelBuilder.append(", ");
        }

        dateLabelBuilder.append(formattedDate);

        return dateLabelBuilder.toString().trim();
    }

    /**
     * Converts the speed into the unit stored under WIND_SPEED_UNIT, which defaults to km/h, then
     * appends the matching label resource. Math.round on a double returns a long, so 12.5 prints
     * as "13". Any stored value other than the four listed units prints the incoming speed
     * unconverted, rounded, with the distance_mi label.
     */
    protected String formatWindSpeed(Context context, double speed) {
        StringBuilder windSpeedBuilder = new StringBuilder();

        if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            windSpeedBuilder.append(String.valueOf(Math.round(WeatherUtils.toKmh(speed))));
            windSpeedBuilder.append(" ");
            windSpeedBuilder.append(context.getString(R.string.distance_km));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            windSpeedBuilder.append(String.valueOf(Math.round(WeatherUtils.toMs(speed))));
            windSpeedBuilder.append(" ");
            windSpeedBuilder.append(context.getString(R.string.distance_ms));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            windSpeedBuilder.append(String.valueOf(Math.round(WeatherUtils.toKnot(speed))));
            windSpeedBuilder.append(" ");
            windSpeedBuilder.append(context.getString(R.string.distance_knot));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            windSpeedBuilder.append(String.valueOf(Math.round(WeatherUtils.toFts(speed))));
            windSpeedBuilder.append(" ");
            windSpeedBuilder.append(context.getString(R.string.distance_fts));
        } else {
            windSpeedBuilder.append(String.valueOf(Math.round(speed)));
            windSpeedBuilder.append(" ");
            windSpeedBuilder.append(context.getString(R.string.distance_mi));
        }

        return windSpeedBuilder.toString().trim();
    }

    /**
     * Starts from the icon mapped for the weather icon code, then replaces it with the humidity
     * drawable when the condition text contains "Humid". The match is case-sensitive and requires
     * a non-null condition.
     */
    protected int getWeatherIcon(String condition, String weatherIcon) {
        int iconDrawable = WeatherUtils.getWeatherIconRes(weatherIcon);

        if (condition.contains("Humid")) {
            iconDrawable = R.drawable.humidity;
        }

        return iconDrawable;
    }

    protected int getBackgroundRes(Context context, String weatherIcon) {
        int background = IconMapper.getBackgroundRes(weatherIcon);

        // Enabling the dark background setting overrides whatever background the icon code maps
        // to.
        if (SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false)) {
            background = R.drawable.dark_widget_bg;
        }

        return background;
    }

    /**
     * Returns the location's UTC offset in milliseconds. It starts from the API's offset given in
     * hours, so "5.5" becomes 5.5 × 3,600,000 = 19,800,000. The current-location address is
     * checked against the device's default zone, and any other address against the weather's
     * timezone id. Outside daylight time the API offset is returned unchanged. During daylight
     * time the zone's raw offset plus its DST savings wins if it differs: raw +1h with 1h savings
     * and API "1" gives 7,200,000 instead of 3,600,000.
     */
    protected int getTimezoneOffset(Address currentAddress, WeatherEntity weather) {
        int offset = 0;

        try {
            // Float math followed by an int cast; offsets up to ±14 hours (50,400,000 ms) fit in
            // an int.
            offset = (int) (Float.parseFloat(weather.getOffset()) * 60.0F * 60.0F * 1000.0F);

            if (currentAddress.isCurrentAddress) {
                int localOffset = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    localOffset = localOffset + TimeZone.getDefault().getDSTSavings();

                    if (offset == localOffset) {
                        return offset;
                    }
                    offset = localOffset;
                } else {
                    return offset;
                }
            } else {
                // java.util.TimeZone resolves an unknown id to GMT, which has no daylight time, so
                // in that case the API offset is returned unchanged.
                int localOffset = TimeZone.getTimeZone(weather.getTimezone()).getRawOffset();
                if (TimeZone.getTimeZone(weather.getTimezone()).inDaylightTime(Calendar.getInstance().getTime())) {
                    localOffset = localOffset + TimeZone.getTimeZone(weather.getTimezone()).getDSTSavings();

                    if (offset == localOffset) {
                        return offset;
                    }
                    offset = localOffset;
                } else {
                    return offset;
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
            return 0;
        }

        return offset;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // An early return skips both rendering and super.onUpdate.
        if (!WeatherUtils.isWidgetUpdateAllowed(context)) {
            return;
        }

        context = ContextUtils.wrapContext(context);

        // Counted once for the whole batch of widget ids, before any renderWidget call.
        addressCount = ApplicationModules.getAddressList(context).size();

        // Must run before renderWidget so the unit and time-format fields reflect current
        // settings.
        updateUnitPreferences(context);

        // Run update for each widget added
        for (int appWidgetId : appWidgetIds) {
            DebugLog.logd("appWidgetId: " + appWidgetId);

            // Each widget is rendered inside its own try, so one failing widget does not stop the
            // rest from updating.
            try {
                renderWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Wires every clickable view of a rendered widget. Button actions are broadcast back to this
     * provider through createActionIntent. Taps on list rows use per-list templates. The widget
     * body opens SettingActivity for this widget's location, and the gear opens the widget
     * settings in MainActivity. The action literals must match the strings onReceive compares
     * against verbatim.
     */
    protected void bindActions(Context context, RemoteViews views, int appWidgetId, Address address) {
        PendingIntent nextIntent = createActionIntent(context, appWidgetId, "com.prilarex.weatherWIDGET_NEXT");
        PendingIntent prevIntent = createActionIntent(context, appWidgetId, "com.prilarex.weatherWIDGET_PREVIOUS");
        PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "com.prilarex.weatherWIDGET_REFRESH");
        // Uses fixed id 11 and action "fake", neither of which any branch in onReceive handles, so
        // tapping the animated refresh icon causes no widget action.
        PendingIntent refreshAnimationIntent = createActionIntent(context, 11, "fake");
        views.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, prevIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, refreshAnimationIntent);

        PendingIntent hourlyIntent = createActionIntent(context, appWidgetId, "com.prilarex.weather.WIDGET_HOURLY_NEXT");
        PendingIntent dailyIntent = createActionIntent(context, appWidgetId, "com.prilarex.weather.WIDGET_DAILY_NEXT");
        // List rows fill in these templates; the template's action extra makes onReceive advance
        // the hourly or daily list for this widget.
        views.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyIntent);
        views.setPendingIntentTemplate(R.id.widget_daily_list, dailyIntent);

        bindDateHourClicks(context, views, appWidgetId);

        // Open SettingActivity for this widget's location
        Intent appClickIntent = new Intent(context, SettingActivity.class);
        // The request code is the same for every widget, so the per-widget action is what keeps
        // each widget's PendingIntent separate; intents differing only in extras would otherwise
        // share one PendingIntent.
        appClickIntent.setAction(String.valueOf(appWidgetId));
        // Passes the formatted address, whereas openSettings passes the address id stored for the
        // widget.
        appClickIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        appClickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent appClickPendingIntent = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, appClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, appClickPendingIntent);

        Intent widgetSettingIntent = new Intent(context, MainActivity.class);
        // This intent has no per-widget action, so all widgets share a single settings
        // PendingIntent.
        widgetSettingIntent.putExtra("OPEN_WIDGET_SETTINGS", "OPEN_WIDGET_SETTINGS");
        widgetSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent widgetSettingPendingIntent = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, widgetSettingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.iv_widget_setting, widgetSettingPendingIntent);

        // Visibility follows a single setting shared by all widgets, re-applied on every bind.
        if (WidgetSettingsHelper.isSettingIconVisible(context)) {
            views.setViewVisibility(R.id.iv_widget_setting, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_widget_setting, View.GONE);
        }
    }

    /**
     * Date and hour taps broadcast back to this provider; onReceive decides between opening the
     * calendar or alarm app and opening settings.
     */
    private void bindDateHourClicks(Context context, RemoteViews views, int appWidgetId) {
        PendingIntent calendarIntent = createActionIntent(context, appWidgetId, "WIDGET_OPEN_CALENDAR");
        PendingIntent alarmIntent = createActionIntent(context, appWidgetId, "WIDGET_OPEN_ALARM");
        views.setOnClickPendingIntent(R.id.tv_widget_date, calendarIntent);
        views.setOnClickPendingIntent(R.id.tv_widget_hour, alarmIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so standard widget broadcasts still reach onUpdate and
        // onAppWidgetOptionsChanged; custom actions are handled afterwards.
        super.onReceive(context, intent);

        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();

            String action = "";
            // Stays -1 when the broadcast carries no widget id extra.
            int appWidgetId = -1;

            if (bundle.containsKey("com.prilarex.weatherWIDGET_ACTION")) {
                action = String.valueOf(bundle.getString("com.prilarex.weatherWIDGET_ACTION", ""));
            }

            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            }

            // Broadcasts without the action extra, such as the system's own widget broadcasts, end
            // here.
            if (!action.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + action);

                if (navigator == null) {
                    navigator = new WidgetNavigator();
                }

                // The checks are independent ifs, but each compares against a distinct literal, so
                // a given action runs at most one branch.
                if (action.equals("com.prilarex.weatherWIDGET_NEXT")) {
                    navigator.showNext(context, appWidgetId, getWidgetClass());
                }

                if (action.equals("com.prilarex.weatherWIDGET_PREVIOUS")) {
                    navigator.showPrevious(context, appWidgetId, getWidgetClass());
                }

                if (action.equals("com.prilarex.weatherWIDGET_REFRESH")) {
                    // Looks up the address stored for this widget. If it is not found, the tap
                    // does nothing.
                    String address_id = WidgetStateStore.getWidgetAddress(context, appWidgetId);
                    DebugLog.loge("address_id: " + address_id);

                    final Address address = ApplicationModules.getAddressByName(context, address_id);
                    if (address != null) {
                        // Refresh state is recorded before updateRefreshState reads
                        // WidgetStateStore.isWidgetRefreshing to decide which refresh icon to
                        // show.
                        WidgetStateStore.markAddressRefreshing(address_id);
                        WidgetStateStore.markWidgetRefreshing(appWidgetId, ApplicationModules.getAddressId(address));
                        requestRefresh(context, address);
                        updateRefreshState(context, appWidgetId);
                    }
                }

                if (action.equals("com.prilarex.weather.WIDGET_HOURLY_NEXT")) {
                    // Records this widget in a shared set before redrawing only this widget.
                    WidgetStateStore.hourlyNextWidgetIds.add(String.valueOf(appWidgetId));
                    WeatherUtils.updateWidget(context, appWidgetId);
                }

                if (action.equals("com.prilarex.weather.WIDGET_DAILY_NEXT")) {
                    WidgetStateStore.dailyNextWidgetIds.add(String.valueOf(appWidgetId));
                    WeatherUtils.updateWidget(context, appWidgetId);
                }

                if (action.equals("WIDGET_OPEN_CALENDAR")) {
                    // With the shortcut setting off, the tap opens this widget's settings instead.
                    if (WidgetSettingsHelper.isCalendarShortcutEnabled(context)) {
                        WeatherUtils.openCalendar(context);
                    } else {
                        openSettings(context, appWidgetId);
                    }
                }

                if (action.equals("WIDGET_OPEN_ALARM")) {
                    if (WidgetSettingsHelper.isAlarmShortcutEnabled(context)) {
                        WeatherUtils.openAlarm(context);
                    } else {
                        openSettings(context, appWidgetId);
                    }
                }
            }
        }
    }

    /**
     * Started from a receiver context, which requires FLAG_ACTIVITY_NEW_TASK. The widget id as
     * action keeps each widget's intent distinct, and any failure to start the activity is only
     * printed.
     */
    private void openSettings(Context context, int appWidgetId) {
        try {
            final String address_id = WidgetStateStore.getWidgetAddress(context, appWidgetId);

            final Intent intent = new Intent(context, SettingActivity.class);
            intent.setAction(String.valueOf(appWidgetId));
            intent.putExtra("KEY_LOCATION_WIDGET", address_id);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Placeholder shown when no location is available: a not-found label, the date in the device's
     * default zone, and the current time formatted per timeFormat. updateUnitPreferences should
     * already have run so the format is current. Only the date, hour and body taps are wired;
     * there are no next, previous or refresh buttons.
     */
    public RemoteViews buildEmptyView(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.view_widget_empty);
        remoteViews.setTextViewText(R.id.tv_location_not_found, context.getString(R.string.lbl_location_not_found));

        remoteViews.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, TimeZone.getDefault().getID()));
        remoteViews.setImageViewResource(R.id.iv_background_widget_empty, getBackgroundRes(context, ""));

        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        bindDateHourClicks(context, remoteViews, appWidgetId);
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        return remoteViews;
    }

    /**
     * Like buildEmptyView but with the transparent layout and no background image. It also wires
     * the full button set through bindActions, so WidgetSettingsHelper.getAddress must return a
     * non-null address.
     */
    public RemoteViews buildTransparentEmptyView(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.view_widget_transparent_empty);
        remoteViews.setTextViewText(R.id.tv_location_not_found, context.getString(R.string.lbl_location_not_found));

        remoteViews.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, TimeZone.getDefault().getID()));

        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        bindDateHourClicks(context, remoteViews, appWidgetId);
        bindActions(context, remoteViews, appWidgetId, WidgetSettingsHelper.getAddress(context));
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Set after bindActions, so this replaces the body click bindActions installed and opens
        // SettingActivity with the widget id instead of the address.
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        return remoteViews;
    }

    /**
     * Attaches the daily and hourly list services for this widget.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void bindListAdapters(Context context, RemoteViews remoteViews, int appWidgetId) {
        {
            Intent intent = new Intent(context, WidgetDailyService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Embedding the intent's own URI as its data makes each widget's intent differ in
            // equality; extras alone are ignored, and the widget ids would otherwise share one
            // list factory.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            remoteViews.setRemoteAdapter(R.id.widget_daily_list, intent);
            remoteViews.setEmptyView(R.id.widget_daily_list, R.layout.view_widget_empty);
        }

        {
            Intent intent = new Intent(context, WidgetHourlyService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            remoteViews.setRemoteAdapter(R.id.widget_hourly_list, intent);
            remoteViews.setEmptyView(R.id.widget_hourly_list, R.layout.view_widget_empty);
        }
    }

    /**
     * Maps alpha in the 0 to 1 range to 0 to 255, so 0.5 becomes round(127.5) = 128. Both gradient
     * ends use the same dark color, giving a flat translucent fill. That fill is turned into a
     * bitmap, blurred onto itself with radius 50, and set as the widget background image. Only a
     * missing color resource is caught.
     */
    protected void applyBackgroundAlpha(Context context, RemoteViews remoteViews, int appWidgetId,
                                        float alpha) {
        try {
            Drawable background = createGradient(context, R.color.dark, R.color.dark);
            background.setAlpha(Math.round(alpha * 255F));

            Bitmap bitmap = BlurEffect.toBitmap(background);
            Canvas canvas = new Canvas(bitmap);

            BlurEffect blurEffect = new BlurEffect(bitmap);
            blurEffect.setRadius(50.0F);
            blurEffect.draw(canvas);
            remoteViews.setImageViewBitmap(R.id.iv_background_widget, bitmap);

        } catch (Resources.NotFoundException e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Resolves both color resources and builds a left-to-right two-stop gradient.
     */
    private GradientDrawable createGradient(Context context, int startColor, int endColor) {
        return new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                ContextCompat.getColor(context, startColor),
                ContextCompat.getColor(context, endColor)});
    }

    /**
     * Refreshes the timeFormat and temperatureUnit fields from the current settings; onUpdate
     * calls it before rendering.
     */
    protected void updateUnitPreferences(Context context) {
        if (WeatherUtils.is12HourFormat(context)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        if (WeatherUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Builds an explicit broadcast to the runtime class, so taps return to the same concrete
     * provider subclass. The widget id is appended to the action, so "WIDGET_OPEN_ALARM" for
     * widget 42 becomes "WIDGET_OPEN_ALARM42". That keeps each widget and action pair a separate
     * PendingIntent despite the shared request code 0. Because of the suffix, onReceive reads the
     * action from the extra rather than from getAction, and FLAG_UPDATE_CURRENT refreshes the
     * extras of an existing match.
     */
    protected PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.prilarex.weatherWIDGET_ACTION", action);
        intent.setAction(action + String.valueOf(appWidgetId));

        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Starts WidgetService with a refresh marker and the address id; any failure is logged and the
     * widget keeps its refreshing state.
     */
    protected void requestRefresh(Context context, Address address) {
        try {
            final String address_id = ApplicationModules.getAddressId(address);
            DebugLog.loge("");

            Intent service = new Intent(context, WidgetService.class);
            service.putExtra("com.prilarex.weatherWIDGET_REFRESH", "com.prilarex.weatherWIDGET_REFRESH");
            service.putExtra("ADDRESS_ID", address_id);
            WidgetService.start(context, service);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Shows the animated refresh icon while WidgetStateStore reports this widget as refreshing,
     * and the static icon otherwise.
     */
    protected void updateRefreshState(Context context, int appWidgetId) {
        // A fresh copy of the subclass layout is built, and only the two refresh icons' visibility
        // is set on it. A partial update applies just those, so the rendered widget stays.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetStateStore.isWidgetRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Called from onUpdate once per widget id, inside a try that catches and prints any exception.
     */
    public abstract void renderWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    /**
     * Must be a layout that contains both refresh icon ids, since updateRefreshState partially
     * updates it.
     */
    public abstract int getLayoutId(Context context);

    /**
     * Selects the height thresholds and preference keys; any value outside 1 to 4 makes every size
     * check return false.
     */
    public abstract int getRowCount();

    /**
     * Passed to the navigator when showing the next or previous location.
     */
    public abstract Class getWidgetClass();
}
