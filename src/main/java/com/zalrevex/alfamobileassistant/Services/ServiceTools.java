package com.zalrevex.alfamobileassistant.Services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zalrevex.alfamobileassistant.Logging.Logger;

public class ServiceTools {
    private static final String LOG_TAG = "AMA.ServiceTools";

    /**
     * Starts the service in the foreground and returns the started component (null if it could
     * not be started).
     */
    public static ComponentName StartFgService(Context context, Class<?> serviceClass) {
        try {
            Intent intent = new Intent(context, serviceClass);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return context.startForegroundService(intent);
            }
            return context.startService(intent);
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "##Error starting service " + serviceClass.getSimpleName(), e);
            return null;
        }
    }
}
