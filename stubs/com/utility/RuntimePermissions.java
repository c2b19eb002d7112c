// Stand-in for the maker's own utility library (com.utility), which no registry serves:
// only the members this app calls.
package com.utility;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class RuntimePermissions {
    /** Whether the app may draw over other apps; granted at install below Android M. */
    public static boolean checkOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }
}
