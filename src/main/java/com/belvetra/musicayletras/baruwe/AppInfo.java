/*
 * Resolves the app's display name: getAppNameResId reads the label resource id from the
 * application info, and getAppName uses that id when it is positive, else the loaded label.
 */
package com.belvetra.musicayletras.baruwe;

import android.content.Context;

final class AppInfo {
    private AppInfo() {
    }

    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int resId) {
        return resId > 0 ? context.getString(resId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
