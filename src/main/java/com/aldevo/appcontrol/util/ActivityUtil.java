package com.aldevo.appcontrol.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

public class ActivityUtil {

    /** Whether the activity is neither finishing nor destroyed, so that it may show views. */
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Android's own id of that name, such as android.R.id.title for "title"; 0 when none. */
    public static int getSystemId(String name) {
        return Resources.getSystem().getIdentifier(name, "id", "android");
    }
}
