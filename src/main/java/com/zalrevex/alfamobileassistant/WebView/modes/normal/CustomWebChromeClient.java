/*
 * Writes page console messages to the debug log with their source and line; returning true marks
 * them handled, so the WebView does not log them itself.
 */
package com.zalrevex.alfamobileassistant.WebView.modes.normal;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.zalrevex.alfamobileassistant.Logging.Logger;

public class CustomWebChromeClient extends WebChromeClient {
    private static final String LOG_TAG = "AMA.CustomWebChromeClient";

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Logger.logDebug(LOG_TAG, "##CONSOLE: " + consoleMessage.message() + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
        return true;
    }
}
