/*
 * Collects helpers for the activity and the web server: app folders in internal storage, version
 * and device details, permission requests and quitting. It also covers power and screen settings,
 * local IP listing, and date and number formatting. quit ends the whole process, so userQuit stops
 * the web server and its service before calling it.
 */
package com.zalrevex.alfamobileassistant.Tools;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalrevex.alfamobileassistant.Globals.Globals;
import com.zalrevex.alfamobileassistant.Logging.Logger;
import com.zalrevex.alfamobileassistant.MainActivity;
import com.zalrevex.alfamobileassistant.Services.WebserverListenerService;
import com.zalrevex.tools.assistant.tools.FileTools;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AndroidTools {

    private static final String LOG_TAG = "AMA.AndroidTools";
    /**
     * Only the missing ones are requested; the answer comes back to the activity under
     * PERMISSIONS_REQUEST_CODE.
     */
    private static final String[] PERMISSIONS_REQUIRED = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final int PERMISSIONS_REQUEST_CODE = 1;
    private static final String UNKNOWN = "(desconocido)";

    /**
     * Both paths stay null until prepareFolders runs; LogcatTools depends on LOGS_FOLDER.
     */
    public static String WEBVIEW_CACHE_FOLDER;
    public static String LOGS_FOLDER;

    public static void prepareFolders(MainActivity activity) {
        try {
            String appFolder = activity.getFilesDir().getAbsolutePath();
            // The paths are assigned before the folders are created, so they stay set even when
            // creation fails and the error is only logged.
            LOGS_FOLDER = appFolder + "/logs";
            WEBVIEW_CACHE_FOLDER = appFolder + "/webview_cache";
            FileTools.createFolder(LOGS_FOLDER);
            FileTools.createFolder(WEBVIEW_CACHE_FOLDER);
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "##Error preparing app folders", e);
        }
    }

    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Yields text such as 1.2 (12), the version name followed by the version code in
            // parentheses; any failure gives UNKNOWN.
            return info.versionName + " (" + info.versionCode + ")";
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "##Error getting app version", e);
            return UNKNOWN;
        }
    }

    public static PackageInfo getWebViewComponentInfo(Context context) {
        try {
            return WebView.getCurrentWebViewPackage();
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "##Error getting WebView package", e);
            return null;
        }
    }

    public static String getWebviewVersion(Context context) {
        PackageInfo info = getWebViewComponentInfo(context);
        // A null package, from a failure or because none is reported, becomes UNKNOWN.
        return info != null ? info.versionName : UNKNOWN;
    }

    public static void displayDeviceInfo(MainActivity activity) {
        Logger.logInfo(LOG_TAG, "##Device manufacturer: " + Build.MANUFACTURER);
        Logger.logInfo(LOG_TAG, "##Device model: " + Build.MODEL);
        Logger.logInfo(LOG_TAG, "##Device name: " + Build.DEVICE);
        Logger.logInfo(LOG_TAG, "##Android version: " + Build.VERSION.RELEASE);
        Logger.logInfo(LOG_TAG, "##Device ABIs: " + Arrays.toString(Build.SUPPORTED_ABIS));
    }

    /**
     * With commanded true, an all-granted check quits the app, logged as command done; missing
     * permissions are only requested and never cause a quit here.
     */
    public static void checkPermissions(MainActivity activity, boolean commanded) {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS_REQUIRED) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            Logger.logInfo(LOG_TAG, "##PERMISSIONS - Requesting: " + missing);
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
        } else if (commanded) {
            Logger.logInfo(LOG_TAG, "##PERMISSIONS - All permissions granted, command done");
            quit(activity);
        }
    }

    public static void quit(MainActivity activity) {
        Logger.logInfo(LOG_TAG, "##Alfa Mobile Assistant## Quitting");
        // The terminating flag is set first so other threads reading it see the exit. killProcess
        // then ends the process, so callers should not expect code after quit to run.
        Globals.AppTerminating = true;
        activity.finishAndRemoveTask();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void userQuit(MainActivity activity, boolean fromBackButton) {
        Logger.logInfo(LOG_TAG, "##User quits" + (fromBackButton ? " with the back button" : " from the menu"));
        try {
            // The server socket and the service are stopped before quitting; a failure here is
            // logged so that quit still happens.
            WebserverListenerService.stopServer();
            activity.stopService(new Intent(activity, WebserverListenerService.class));
            WebserverListenerService.webListenerService = null;
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "##Error stopping web server", e);
        }
        quit(activity);
    }

    public static void avoidScreenTurnOff(MainActivity activity) {
        // FLAG_KEEP_SCREEN_ON holds only while this window is visible.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void turnOnBatterySaverDisabling(MainActivity activity) {
        try {
            String packageName = activity.getPackageName();
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            // The system prompt opens only when the app is not already exempt; a failure, such as
            // no screen to handle the intent, is logged.
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + packageName)));
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "##Error asking to ignore battery optimizations", e);
        }
    }

    /**
     * Lists addresses of interfaces that are up, leaving out loopback; ipv4 true keeps only IPv4
     * addresses and false keeps only IPv6.
     */
    public static List<String> getIPAddress(boolean ipv4) {
        List<String> addresses = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && ipv4 == (address instanceof Inet4Address)) {
                        // Cuts the zone suffix off IPv6 link-local addresses, so fe80::1%wlan0
                        // becomes fe80::1.
                        addresses.add(address.getHostAddress().split("%")[0]);
                    }
                }
            }
        } catch (Exception e) {
            // An error, including a null interface list, keeps whatever was gathered so far; the
            // returned list is never null.
            Logger.logError(LOG_TAG, "##Error getting IP addresses", e);
        }
        return addresses;
    }

    public static void showToast(Context context, String text, int ms) {
        try {
            // Durations above 2000 ms use the long length: 5000 gives LENGTH_LONG and 2000 gives
            // LENGTH_SHORT.
            Toast.makeText(context, text, ms > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "##Error showing toast: " + text, e);
        }
    }

    public static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    public static String getStrDate(long time) {
        // A new SimpleDateFormat is built on each call, since that class is not thread-safe and
        // the web server thread also calls getStrDate.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date(time));
    }

    public static String formatDDMMYYYY(long time) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(time));
    }

    public static String formatNumber(int number) {
        // Groups digits by the default locale, so 1234567 shows as 1,234,567 in English.
        return NumberFormat.getIntegerInstance().format(number);
    }

    public static String getFirstString(String text, int n) {
        // Null stays null, and text of up to n chars comes back unchanged. For example, ("abcdef",
        // 3) gives abc, while a negative n with non-null text throws.
        return text == null || text.length() <= n ? text : text.substring(0, n);
    }
}
