/*
 * Runs a NanoHTTPD server inside a foreground service, holding at most one server in a static
 * field behind synchronized start and stop. A request without a url parameter is a liveness check
 * answered in plain text. A request with a url runs under a class-wide lock. The server thread
 * posts WebView setup to the UI thread, then polls every 50 ms the Globals flags that
 * MyWebViewClient sets. It waits until the page, then any jsCode, then any jsDirectCode are done,
 * or until one shared deadline passes. The reply is Globals.exchangeDataServer as JSON, and
 * cleanup is posted whatever the outcome.
 */
package com.zalrevex.alfamobileassistant.Services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrevex.alfamobileassistant.Globals.Globals;
import com.zalrevex.alfamobileassistant.Logging.Logger;
import com.zalrevex.alfamobileassistant.MainActivity;
import com.zalrevex.alfamobileassistant.R;
import com.zalrevex.alfamobileassistant.Tools.AndroidTools;
import com.zalrevex.alfamobileassistant.WebView.WebViewTools;
import com.zalrevex.tools.assistant.tools.Tools;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoHTTPD;

/**
 * Keeps the app alive in the foreground while its web server listens. The web server browses one
 * page at a time in the activity's WebView for whoever asks, and answers with what it saw.
 */
public class WebserverListenerService extends Service {
    private static final String LOG_TAG = "AMA.WebserverListenerService";
    private static final String CHANNEL_ID = "AMA_WEB_SERVER";
    /**
     * This is the budget, in milliseconds, for a whole browse when no timeout parameter is sent;
     * the page load and both scripts share it.
     */
    private static final long DEFAULT_TIMEOUT_MS = 30000;

    public static ComponentName webListenerService = null;
    private static WebServer webServer = null;

    public static synchronized void initializeServer(MainActivity activity) {
        // A server that is already running is kept, so repeated calls from the activity start
        // nothing new.
        if (webServer != null && webServer.isAlive()) {
            return;
        }
        try {
            webServer = new WebServer(Globals.webServerPort);
            webServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
            // This records the port actually bound; with a port of 0 the system would pick a free
            // one and this line would store it.
            Globals.webServerPort = webServer.getListeningPort();
            Logger.logInfo(LOG_TAG, "##Web server listening on port " + Globals.webServerPort);
        } catch (Exception e) {
            // A bind failure, such as a port already in use, is reported through callbackErrors
            // instead of being thrown.
            Globals.callbackErrors = "No se pudo iniciar el servidor web en el puerto " + Globals.webServerPort + ": " + e;
            Logger.logError(LOG_TAG, "##Error starting web server", e);
        }
    }

    public static synchronized void stopServer() {
        if (webServer != null) {
            webServer.stop();
            webServer = null;
            Logger.logInfo(LOG_TAG, "##Web server stopped");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels are needed from Android O; creating one again with the same id
        // does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // The platform requires startForeground soon after a startForegroundService start; the
        // text shows the port as it stands at this call.
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Servidor web a la escucha en el puerto " + Globals.webServerPort)
                .setOngoing(true)
                .build());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static class WebServer extends NanoHTTPD {

        WebServer(int port) {
            super(port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            // Only the first value of each parameter is kept, so url=a&url=b gives a.
            Map<String, String> params = new HashMap<>();
            try {
                if (Method.POST.equals(session.getMethod())) {
                    // For POST, parseBody reads the form body so its fields appear in
                    // getParameters; the map it fills is not used afterwards.
                    session.parseBody(new HashMap<String, String>());
                }
                for (Map.Entry<String, List<String>> param : session.getParameters().entrySet()) {
                    params.put(param.getKey(), param.getValue().get(0));
                }
            } catch (Exception e) {
                // A reading error is logged and handling goes on with whatever was read; with no
                // url, the request becomes a liveness check.
                Logger.logError(LOG_TAG, "##Web Server - Error reading request", e);
            }
            String url = params.get("url");
            MainActivity.listItems.add(AndroidTools.getStrDate(new Date().getTime()) + " " + session.getRemoteIpAddress() + " " + (url == null ? "(comprobación)" : url));
            if (url == null || url.length() == 0) {
                return newFixedLengthResponse(Response.Status.OK, "text/plain", "Servidor web activo");
            }
            try {
                // Only one browse runs at a time, since the WebView and the Globals flags hold a
                // single request's state. The deadline is computed inside browse, so time spent
                // waiting for this lock is not counted.
                synchronized (WebServer.class) {
                    return newFixedLengthResponse(Response.Status.OK, "application/json", browse(url, params));
                }
            } catch (Exception e) {
                Globals.callbackErrors = "Error navegando " + url + ": " + e;
                Logger.logError(LOG_TAG, "##Web Server - " + Globals.callbackErrors, e);
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", Globals.callbackErrors);
            }
        }

        /**
         * Loads the page in the WebView, waits until it and its source are done, runs the scripts
         * given and answers with what the WebView saw as JSON.
         */
        private String browse(final String url, final Map<String, String> params) throws Exception {
            final MainActivity activity = Globals.lastMainActivity;
            // All waits share this deadline: timeout=5000 at time T gives T+5000 for loading and
            // both scripts together.
            final long deadline = new Date().getTime() + (params.containsKey("timeout") ? Long.parseLong(params.get("timeout")) : DEFAULT_TIMEOUT_MS);
            final Map<String, String> extraHeaders = params.containsKey("headers") ? Tools.getJsonMap("headers", params.get("headers")) : new HashMap<String, String>();
            final Map<String, String> headersToRemove = new HashMap<>();
            if (params.containsKey("removeHeaders")) {
                for (String name : Tools.getJsonArray("removeHeaders", params.get("removeHeaders"))) {
                    headersToRemove.put(name, "");
                }
            }
            final String postData = params.get("postData");
            final String method = params.containsKey("method") ? params.get("method") : "POST";
            final String jsCode = params.get("jsCode");
            final String jsDirectCode = params.get("jsDirectCode");
            try {
                // Setup must run on the UI thread, where WebView calls belong; this wait covers
                // only running the setup, not loading the page.
                runOnUiAndWait(activity, deadline, new Runnable() {
                    public void run() {
                        WebViewTools.resetVariablesForStart();
                        Globals.globalExtraHeaders = extraHeaders;
                        Globals.globalHeaderToRemove = headersToRemove;
                        WebViewTools.manageWebview(activity, MainActivity.webview, params.get("userAgent"));
                        WebViewTools.setAppVisibility(activity, true, true);
                        WebViewTools.initWebview(activity, url, postData, method);
                    }
                });
                // Waits until the page has finished or failed, and keeps waiting while a
                // JavaScript result is still arriving. Each pass sleeps 50 ms and throws once the
                // deadline has passed.
                while (!(Globals.pageFinished || Globals.pageError) || Globals.receivingJsCode) {
                    waitUntil(deadline);
                }
                if (jsCode != null) {
                    runOnUiAndWait(activity, deadline, new Runnable() {
                        public void run() {
                            WebViewTools.getResultFromJsCode(MainActivity.webview, jsCode, true);
                        }
                    });
                    while (Globals.receivingJsCode) {
                        waitUntil(deadline);
                    }
                }
                if (jsDirectCode != null) {
                    runOnUiAndWait(activity, deadline, new Runnable() {
                        public void run() {
                            WebViewTools.launchDirectCodeJavascript(activity, MainActivity.webview, jsDirectCode);
                        }
                    });
                    // MyWebViewClient clears this flag when the page navigates to the direct-code
                    // finished prefix.
                    while (Globals.receivingDirectJsCode) {
                        waitUntil(deadline);
                    }
                }
                return new ObjectMapper().writeValueAsString(Globals.exchangeDataServer);
            } finally {
                // Cleanup is posted without waiting, after success or failure. The UI thread runs
                // posted tasks in order, so cleanup runs before the next request's setup.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        WebViewTools.showStats();
                        WebViewTools.endWebviewAndResetVariables(activity, true);
                        WebViewTools.setAppVisibility(activity, true, false);
                    }
                });
            }
        }

        private static void runOnUiAndWait(MainActivity activity, long deadline, final Runnable runnable) throws Exception {
            // countDown sits in finally, so the waiting thread is released even if the task throws
            // on the UI thread.
            final CountDownLatch done = new CountDownLatch(1);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        runnable.run();
                    } finally {
                        done.countDown();
                    }
                }
            });
            // Waits only for the time left, and never for a negative span; after a timeout, the
            // task may still run later on the UI thread.
            if (!done.await(Math.max(0, deadline - new Date().getTime()), TimeUnit.MILLISECONDS)) {
                throw new Exception("Tiempo de espera agotado");
            }
        }

        private static void waitUntil(long deadline) throws Exception {
            // The deadline is checked before sleeping, so a wait can overrun it by up to one 50 ms
            // sleep.
            if (new Date().getTime() > deadline) {
                throw new Exception("Tiempo de espera agotado");
            }
            Thread.sleep(50);
        }
    }
}
