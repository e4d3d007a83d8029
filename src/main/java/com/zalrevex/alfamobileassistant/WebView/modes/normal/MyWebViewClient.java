/*
 * Its callbacks run inside the WebView while the web server thread polls the Globals fields they
 * set. Requests are first checked against the malware filter, and blocked ones get an empty body.
 * onPageFinished gathers cookies and starts the source fetch before marking the page finished, and
 * main-frame errors mark the page failed.
 */
package com.zalrevex.alfamobileassistant.WebView.modes.normal;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrevex.alfamobileassistant.Cookies.MCookieManager;
import com.zalrevex.alfamobileassistant.Globals.Globals;
import com.zalrevex.alfamobileassistant.Logging.Logger;
import com.zalrevex.alfamobileassistant.MainActivity;
import com.zalrevex.alfamobileassistant.WebView.WebViewTools;

import java.io.ByteArrayInputStream;
import java.util.Date;

/**
 * Sets what the web server's request flow waits on: the visited urls, the navigation times, the
 * cookies and sources of a finished page, and the page and direct-code flags.
 */
public class MyWebViewClient extends WebViewClient {
    private static final String LOG_TAG = "AMA.MyWebViewClient";

    private final MainActivity activity;
    private final WebView webview;

    public MyWebViewClient(MainActivity activity, WebView webview) {
        this.activity = activity;
        this.webview = webview;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // The filter is consulted only while useAntiMalwareFilter is on.
        if (Globals.useAntiMalwareFilter && Globals.antiMalwareFilter.isMalware(url)) {
            Logger.logInfo(LOG_TAG, "##MALWARE BLOCKED: " + url);
            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }
        // shouldInterceptRequest runs on a WebView background thread, not the UI thread; returning
        // null lets the WebView fetch the resource itself.
        WebViewTools.addVisitedUrl(url, request.isRedirect(), request.isForMainFrame(), request.getMethod(), request.getRequestHeaders(), null);
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request.getUrl().toString().startsWith(Globals.MY_PROTOCOL_DIRECT_JS_CODE_FINISHED)) {
            Logger.logDebug(LOG_TAG, "##Direct JS code finished");
            Globals.receivingDirectJsCode = false;
            // Returning true stops this navigation, so the loaded page stays; any url that starts
            // with the prefix matches.
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Each page start overwrites the navigation start time.
        Globals.startNavigationTime = new Date().getTime();
        WebViewTools.setAppTitle(activity, url);
        Logger.logDebug(LOG_TAG, "##PAGE STARTED: " + url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Globals.stopNavigationTime = new Date().getTime();
        Logger.logDebug(LOG_TAG, "##PAGE FINISHED: " + url);
        WebViewTools.addCookiesToUrl(url, MCookieManager.getCookiesByURL(url));
        WebViewTools.getSourceCodeFromJsCodeGettingHtmlSource(webview);
        // This flag is set last, after the source fetch begins, so the server loop sees the page
        // as finished only once that fetch is under way.
        Globals.pageFinished = true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Logger.logError(LOG_TAG, "##ERROR LOADING " + request.getUrl() + ": " + error.getDescription(), null);
        // Only main-frame errors fail the page; errors from images, scripts and other subresources
        // are just logged.
        if (request.isForMainFrame()) {
            Globals.callbackErrors = "Error cargando " + request.getUrl() + ": " + error.getDescription();
            Globals.pageError = true;
        }
    }
}
