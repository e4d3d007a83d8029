/*
 * Static helpers for two cookie stores and for WebView cleanup. A lazily created java.net
 * CookieManager, installed as the process-wide default CookieHandler, holds cookies from java.net
 * connections, while the WebView's android.webkit.CookieManager holds browser cookies;
 * getCookiesByURL merges both into one header-style string. The other methods write cookies, wipe
 * cookies and WebView databases, and clear the WebView cache, history, form data and the app cache
 * directory. Where the APIs differ they take a Lollipop path and an older CookieSyncManager path.
 * State shared between calls is the static mCookieManager field, the CookieSyncManager singleton
 * and MainActivity's static webview.
 */
package com.zalrevex.alfamobileassistant.Cookies;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalrevex.alfamobileassistant.Logging.Logger;
import com.zalrevex.alfamobileassistant.MainActivity;
import com.zalrevex.tools.assistant.encoding.Blob;
import com.zalrevex.tools.assistant.tools.FileTools;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MCookieManager {
    // Internal
    private static final String LOG_TAG = "AMA.MCookieManager";


    // Global
    public static CookieManager mCookieManager = null;

    /**
     * Runs its body only once: it accepts every cookie and registers the manager as the JVM
     * default handler so java.net URL connections fill its store. Any exception is swallowed,
     * which can leave the field null.
     */
    private static void initializeCookieManager(){
        try {
            if (mCookieManager == null) {
                mCookieManager = new CookieManager();
                mCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                CookieHandler.setDefault(mCookieManager);
            }
        } catch (Exception ex) { }
    }

    /**
     * Returns every cookie in the java.net store, which holds only cookies received through the
     * default handler, not the WebView's. On any failure the empty list created here is returned
     * instead.
     */
    public  static List<HttpCookie> getAllcookiesInFactNeverGetAnything(){
        List<HttpCookie> res = new ArrayList<HttpCookie>();
        try {
            initializeCookieManager();
            res = mCookieManager.getCookieStore().getCookies();
        } catch (Exception ex) {
        }
        return res;
    }

    /**
     * Builds a cookie header value for url from both stores. Example: with a=1 and b=2 in the
     * java.net store, and the WebView returning "c=3" for the https form and nothing for http, the
     * result is "a=1;b=2;c=3;". A null url yields "", and errors in either stage are ignored so
     * whatever was collected so far is returned.
     */
    public static String getCookiesByURL(String url){
        String res = "";
        String cookiesRes = "";

        // CookieStore cookies first
        try {
            if (url != null) {
                initializeCookieManager();

                // new URI throws on a malformed url, which skips the java.net stage and leaves
                // cookiesRes empty.
                List<HttpCookie> mcookies = mCookieManager.getCookieStore().get(new URI(url));
                List<String> mCkList = new ArrayList<String>();

                for (HttpCookie cookie : mcookies) {
                    mCkList.add(cookie.getName() + "=" + cookie.getValue());
                }
                if (mCkList.size() > 0) {
                    Logger.logDebug(LOG_TAG, "This device DO have CookieStore's cookies, cool! Got from url: " + url);
                    // Pairs are joined with ';' and a trailing ';' is added so WebView cookies can
                    // be appended directly after.
                    res = TextUtils.join(";", mCkList.toArray());
                    res = res + ";";
                }
            }
            if (res != null) {
                cookiesRes = res;
            }
        } catch (Exception ex) { }

        // Then the webview cookie manager
        try {
            if (url != null && url.length()>0) {
                // Flushes pending WebView cookie writes before reading.
                // CookieSyncManager.getInstance throws if createInstance has not yet been called,
                // and the catch then skips the whole WebView stage.
                android.webkit.CookieSyncManager.getInstance().sync();

                // Both the given scheme and the other one (http/https) are queried
                if (url.contains("https://")) {
                    // Las cookies se establecen con la url sin blob en la url
                    String outcookies = android.webkit.CookieManager.getInstance().getCookie(Blob.removeBlobFromString(url));
                    if (outcookies != null && outcookies.length() > 0)
                        cookiesRes += outcookies + ";";

                    // The same address is queried with the scheme swapped, so cookies stored under
                    // either scheme are gathered.
                    outcookies = android.webkit.CookieManager.getInstance().getCookie(Blob.removeBlobFromString(url.replace("https://", "http://")));
                    if (outcookies != null && outcookies.length() > 0)
                        cookiesRes += outcookies + ";";
                } else if (url.contains("http://")) {
                    // Las cookies se establecen con la url sin blob en la url
                    String outcookies = android.webkit.CookieManager.getInstance().getCookie(Blob.removeBlobFromString(url));
                    if (outcookies != null && outcookies.length() > 0)
                        cookiesRes += outcookies + ";";

                    // Mirror of the https branch: the https form is queried as well.
                    outcookies = android.webkit.CookieManager.getInstance().getCookie(Blob.removeBlobFromString(url.replace("http://", "https://")));
                    if (outcookies != null && outcookies.length() > 0)
                        cookiesRes += outcookies + ";";
                } else {
                    // Las cookies se establecen con la url sin blob en la url
                    String outcookies = android.webkit.CookieManager.getInstance().getCookie(Blob.removeBlobFromString(url));
                    if (outcookies != null && outcookies.length() > 0)
                        cookiesRes += outcookies + ";";
                }
                // A single pass collapses doubled separators, for example "a=1;;" becomes "a=1;",
                // while a run of three ';' only shrinks to two.
                cookiesRes = cookiesRes.replaceAll(";;",";");
            }
        } catch (Exception ex) { }

        if (cookiesRes == null)
            cookiesRes = "";

        return cookiesRes;
    }

    /**
     * Makes the WebView accept first- and third-party cookies and creates the CookieSyncManager
     * singleton that the sync call in getCookiesByURL needs, so it should run before that method.
     */
    public static void enableAllCookies(final MainActivity activity, final WebView webview){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
            android.webkit.CookieManager.getInstance().acceptThirdPartyCookies(webview);
        }
        CookieSyncManager.createInstance(activity); // Start the instance
        android.webkit.CookieManager.getInstance().setAcceptCookie(true); // Let's get the cookies!!
    }
    /**
     * Wipes all WebView cookies, then deletes the WebView's legacy database files through the
     * application context. Each step has its own try, so one failure does not stop the rest.
     */
    public static void clearCookies(final MainActivity activity) {
        // Clear cookies
        try {
            // Acts on MainActivity's static webview rather than a parameter; if that is null the
            // exception is ignored.
            MainActivity.webview.getSettings().setSaveFormData(true);
            MainActivity.webview.getSettings().setSavePassword(true);
        } catch (Exception e) {
        }
        try {
            Logger.logDebug(LOG_TAG, "Using clearCookies...");
            // From Lollipop on, cookies are removed asynchronously with no callback and then
            // flushed. The older CookieSyncManager sequence below still runs on every API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                android.webkit.CookieManager.getInstance().removeAllCookies(null);
                android.webkit.CookieManager.getInstance().flush();
            }
            // Start, remove, stop, then a final sync pushes the removal to persistent storage on
            // the legacy path.
            android.webkit.CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(activity);
            cookieSyncMngr.startSync();
            android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "Error clearing cookies", e);
        }

        // Clear local DBs (webviewCache.db,webview.db)
        try {
            // deleteDatabase returns false for a database that does not exist, so missing files
            // are not logged as errors.
            activity.getApplicationContext().deleteDatabase("webview.db");
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "Error deleting database webview.db", e);
        }
        try {
            activity.getApplicationContext().deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "Error deleting database webviewCache.db", e);
        }
    }

    /**
     * Stores one cookie string for url in the WebView store. From Lollipop on it writes and
     * flushes directly; earlier versions wrap the write in a CookieSyncManager start and stop and
     * force a sync so the cookie reaches storage. Failures are logged, not thrown.
     */
    public static void setCookie(Context context, String url, String value) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Logger.logDebug(LOG_TAG, "Using setCookie code for API " +
                        Build.VERSION.SDK_INT + " >=" + Build.VERSION_CODES.LOLLIPOP);
                android.webkit.CookieManager.getInstance().setCookie(url, value);
                android.webkit.CookieManager.getInstance().flush();
            } else {
                Logger.logDebug(LOG_TAG, "Using setCookie code for API " +
                        Build.VERSION.SDK_INT + " using CookieSyncManager");
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
                cookieSyncMngr.startSync();
                android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
                cookieManager.setCookie(url, value);
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "Error setting cookie", e);
        }
    }

    /**
     * Clears the given WebView's cache, history and form data, and prunes the app cache directory.
     * It then switches MainActivity's static webview cache off and back on, ending with app cache
     * enabled and LOAD_DEFAULT mode. Each step is isolated, so a failure is logged and the next
     * step still runs.
     */
    public static void clearWebCache(final MainActivity activity, final WebView webview) {
        try {
            Logger.logDebug(LOG_TAG, "##Clearing web cache...");
            webview.clearCache(true);
        } catch (Exception ex) {
            Logger.logError(LOG_TAG, "Error clearing web cache", ex);
        }
        try {
            Logger.logDebug(LOG_TAG, "##Clearing web history...");
            webview.clearHistory();
        } catch (Exception ex) {
            Logger.logError(LOG_TAG, "Error clearing web history", ex);
        }
        try {
            Logger.logDebug(LOG_TAG, "##Clearing web form data...");
            webview.clearFormData();
        } catch (Exception ex) {
            Logger.logError(LOG_TAG, "Error clearing web form data", ex);
        }
        try {
            // numDays 0 makes every entry modified before now eligible, which empties the cache
            // directory.
            clearCache(activity, 0);
        } catch (Exception ex) {
            Logger.logError(LOG_TAG, "Error clearing web form data", ex);
        }
        try {
            MainActivity.webview.getSettings().setAppCacheEnabled(false);
            MainActivity.webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        } catch (Exception ex) {
            Logger.logError(LOG_TAG, "Error disabling webview cache in resetWebview", ex);
        }
        try {
            MainActivity.webview.getSettings().setAppCacheEnabled(true);
            MainActivity.webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } catch (Exception ex) {
            Logger.logError(LOG_TAG, "Error enabling webview cache in resetWebview", ex);
        }
    }

    /**
     * Recursively deletes entries under dir whose last-modified time is more than numDays days old
     * and returns how many were deleted. Children are handled before their parent so a directory
     * can be emptied before its own delete is tried. A directory that still holds newer files
     * fails to delete and is not counted.
     */
    private static int clearCacheFolder(final File dir, final int numDays) {
        int deletedFiles = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                // listFiles returns null for an unreadable directory. The resulting exception,
                // like any other here, is logged, the remaining children are skipped and the count
                // reached so far is returned.
                for (File child : dir.listFiles()) {
                    //first delete subdirectories recursively
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child, numDays);
                    }
                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (child.lastModified() < new Date().getTime() - numDays * DateUtils.DAY_IN_MILLIS) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logError(LOG_TAG, String.format("Failed to clean the cache, error %s", e.getMessage()), e);
            }
        }
        return deletedFiles;
    }

    /**
     * Prunes the activity's cache directory, then creates the folder again in case it is missing,
     * so later cache writes have a target.
     */
    private static void clearCache(final MainActivity activity, final int numDays) {
        Logger.logDebug(LOG_TAG, String.format("Starting cache prune, deleting files older than %d days", numDays));
        try {
            final File cache = activity.getCacheDir();
            if (cache != null && cache.exists()) {
                int numDeletedFiles = clearCacheFolder(cache, numDays);
                Logger.logInfo(LOG_TAG, String.format("Cache pruning completed, %d files deleted at " + "cache folder " + cache.getAbsolutePath(), numDeletedFiles));
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, String.format("Error removing files in the cache, error %s", e.getMessage()), e);
        }
        try {
            FileTools.createFolder(activity.getCacheDir().getAbsolutePath());
        } catch (Exception e) {
            Logger.logError(LOG_TAG, String.format("Error re-creating cache folder, error %s", e.getMessage()), e);
        }
    }

}
