/*
 * Context lookups for the plug-in: whether a service class is currently running, asked of
 * ActivityManager, and which Activity, if any, lies beneath a chain of wrapped contexts.
 */
package com.jalrivel.snplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;

public final class PhotoUtils {

    /**
     * Whether a service of this class is running, as ActivityManager lists them.
     */
    public static boolean isServiceExisted(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The class name must match exactly, including the package. On Android 8 and later,
        // getRunningServices lists only the caller's own services.
        for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Activity behind a context, unwrapping ContextWrappers; null when there is none.
     */
    public static Activity findActivity(Context context) {
        // An Application is a ContextWrapper but not an Activity, so it is unwrapped to its base
        // context. That base is not a wrapper, so the loop ends and the method returns null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
