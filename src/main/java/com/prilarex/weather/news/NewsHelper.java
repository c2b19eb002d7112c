/*
 * Adds a full-width popup at the top of the screen through WindowManager, using the overlay window
 * type. The window is not focusable, so key input goes to the app underneath. The popup's close
 * button removes exactly the view it belongs to. isNewsEnabled reads the KEY_NEWS setting.
 */
package com.prilarex.weather.news;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.prilarex.weather.R;
import com.prilarex.weather.database.PreferenceHelper;

/**
 * The news popup, a small view drawn over other apps until its close button is tapped.
 */
public class NewsHelper {
    /** The window type of a view drawn over other apps. */
    @SuppressWarnings("deprecation")
    public static final int OVERLAY_TYPE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

    public static boolean isNewsEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_NEWS", context);
    }

    public static void showNewsPopup(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Inflated with no parent, because the window manager becomes its parent in addView.
        View popup = LayoutInflater.from(context).inflate(R.layout.view_news_popup, null);
        // Each call adds a new view, so two calls stack two popups, and each one closes on its
        // own.
        popup.findViewById(R.id.btn_close_news).setOnClickListener(v -> windowManager.removeView(popup));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, OVERLAY_TYPE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        // Adding fails unless the app may draw over other apps.
        windowManager.addView(popup, params);
    }
}
