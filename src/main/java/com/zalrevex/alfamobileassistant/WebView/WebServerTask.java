/*
 * Probes the app's web server over loopback at its root path, which serve answers with HTTP 200
 * when no url parameter is sent.
 */
package com.zalrevex.alfamobileassistant.WebView;

import android.view.View;

import com.zalrevex.alfamobileassistant.Globals.Globals;
import com.zalrevex.alfamobileassistant.Logging.Logger;
import com.zalrevex.alfamobileassistant.MainActivity;
import com.zalrevex.alfamobileassistant.Tools.AndroidTools;

import java.net.HttpURLConnection;
import java.net.URL;

public class WebServerTask {
    private static final String LOG_TAG = "AMA.WebServerTask";

    /**
     * Asks the app's own web server, off the UI thread, whether it answers. The outcome is shown
     * in a toast; a failure keeps its reason in Globals.callbackErrors and shows errorWebServer.
     */
    public static void checkWebserverOnline(final MainActivity activity, final boolean show) {
        // Network calls are not allowed on the UI thread, so the probe runs on a new thread.
        new Thread(new Runnable() {
            public void run() {
                String error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + Globals.webServerPort + "/").openConnection();
                    // Connect and read are each capped at 5 s, so a dead server is reported within
                    // about 10 s.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    // getResponseCode sends the request; any status other than 200, such as 500,
                    // counts as a failure.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        error = "Respuesta inesperada del servidor web: " + connection.getResponseCode();
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    error = "El servidor web no responde en el puerto " + Globals.webServerPort + ": " + e;
                }
                // The reason is copied into a final variable so the UI task can read it.
                final String reason = error;
                // The toast and the error view must be touched on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (reason == null) {
                            Logger.logInfo(LOG_TAG, "##Web server online on port " + Globals.webServerPort);
                            // With show false, the outcome is only logged, plus the error view on
                            // failure.
                            if (show)
                                AndroidTools.showToast(activity, "Servidor web activo en el puerto " + Globals.webServerPort, 2000);
                        } else {
                            Logger.logError(LOG_TAG, "##" + reason, null);
                            Globals.callbackErrors = reason;
                            MainActivity.errorWebServer.setVisibility(View.VISIBLE);
                            if (show)
                                AndroidTools.showToast(activity, reason, 5000);
                        }
                    }
                });
            }
        }).start();
    }
}
