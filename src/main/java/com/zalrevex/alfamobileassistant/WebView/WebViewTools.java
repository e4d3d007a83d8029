/*
 * Static helpers that prepare the app's WebView, load pages into it, inject JavaScript and pass
 * what comes back to Globals.exchangeDataServer, and switch MainActivity's views between the info
 * text, spinner, image and WebView. Page loads go through loadUrl, which retries _loadUrl.
 * _loadUrl sends a plain GET with header maps, builds a POST page from an asset template, or runs
 * a javascript: URL directly. State is shared through static fields in Globals: the
 * receivingJsCode flags, the exchangeDataServer instance that resetVariables replaces, one-shot
 * extra headers, and timing fields. manageWebview should run before pages load, and
 * resetVariablesForStart sets the start time that showStats measures from.
 */
package com.zalrevex.alfamobileassistant.WebView;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalrevex.alfamobileassistant.Cookies.MCookieManager;
import com.zalrevex.alfamobileassistant.Globals.Globals;
import com.zalrevex.alfamobileassistant.Logging.Logger;
import com.zalrevex.alfamobileassistant.MainActivity;
import com.zalrevex.alfamobileassistant.R;
import com.zalrevex.alfamobileassistant.Tools.AndroidTools;
import com.zalrevex.alfamobileassistant.Tools.IOUtils;
import com.zalrevex.alfamobileassistant.WebView.modes.normal.CustomWebChromeClient;
import com.zalrevex.alfamobileassistant.WebView.modes.normal.MyWebViewClient;
import com.zalrevex.tools.assistant.encoding.Blob;
import com.zalrevex.tools.assistant.server.ExchangeDataServer;
import com.zalrevex.tools.assistant.server.Server;
import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Every member is static, and state lives in Globals and MainActivity fields, so every caller
 * works on the same WebView and the same collected data.
 */
public class WebViewTools {

    private static final String LOG_TAG = "AMA.WebViewTools";

    /**
     * Both separators are joined into the injected script and split apart again by
     * getResultFromJsCode. They hold only letters and underscores, so String.split, which takes a
     * regex, matches them literally.
     */
    public static final String FIELD_SEP = "__FIELD_SEP__";
    public static final String ROW_SEP = "__ROW_SEP__";

    /**
     * setAppVisibility shows this text when Globals.calledByAlfa is set; otherwise it shows the
     * public textCalledByUser, which is empty until something assigns it.
     */
    private static final String textCalledByAlfa = "Esta ventana fue creada por el addon Alfa de Kodi. Ciérrela si terminó de usar Kodi.";
    public static String textCalledByUser = "";


    /**
     * Set only after the spinner gif has been handed to Glide. Nothing in this class sets it back,
     * so the dark-background spinner setup runs at most once while the class stays loaded.
     */
    private static boolean spinnerLoaded = false;


    /**
     * Collects the page's HTML. For each iframe it reads the src and the frame document's HTML,
     * then does the same for the main document. Each part becomes one row of "{type}", URL and
     * HTML. requestFromUser is false, so the callback parses these rows into HttpSource entries
     * instead of storing one raw string.
     */
    public static void getSourceCodeFromJsCodeGettingHtmlSource(final WebView webview) {
        // The script ends with a bare return, which only works because getResultFromJsCode wraps
        // it in a function. A cross-origin frame blocks access to its document, so that row
        // carries 'ERROR: ' text instead of HTML. One iframe gives
        // "{iframe}__FIELD_SEP__src__FIELD_SEP__html__ROW_SEP__{index}__FIELD_SEP__href__FIELD_SEP__html".
        final String jsCode = "" +
                "var listAMH = []; " +
                "var strAMH = '';" +
                "for (var i = 0; i < document.querySelectorAll('iframe').length; i++) {" +
                "    var src = 'ERROR';" +
                "    var outerHTML = 'ERROR';" +
                "    try {" +
                "        var ifrm = document.querySelectorAll('iframe')[i];" +
                "        try {" +
                "            src = ifrm.src;" +
                "        } catch (e1) {" +
                "            src = 'ERROR: ' + e1;" +
                "        };" +
                "        try {" +
                "            var iframeDoc = (ifrm.contentDocument ? ifrm.contentDocument : ifrm.contentWindow.document); " +
                "            outerHTML = iframeDoc.documentElement.outerHTML;" +
                "        } catch (e2) {" +
                "            outerHTML = 'ERROR: ' + e2;" +
                "        };" +
                "        listAMH.push('{iframe}' + '" + FIELD_SEP + "' + src + '" + FIELD_SEP + "' + outerHTML);" +
                "    } catch (eG) {" +
                "        listAMH.push('{iframe}' + '" + FIELD_SEP + "' + src + '" + FIELD_SEP + "' + outerHTML + ' ERROR:' + eG);" +
                "    };" +
                "}" +
                "try {" +
                "    listAMH.push('{index}' + '" + FIELD_SEP + "' + window.location.href + '" + FIELD_SEP + "' + document.documentElement.outerHTML);" +
                "} catch (eM) {" +
                "};" +
                "try {" +
                "    strAMH = listAMH.join('" + ROW_SEP + "'); " +
                "} catch (eJ) {" +
                "};" +
                "return strAMH;";
        getResultFromJsCode(webview, jsCode, false);
    }

    /**
     * Runs jsCode inside an anonymous function and handles the returned value asynchronously.
     * Globals.receivingJsCode stays true from this call until the callback ends or evaluation
     * throws. Other code can check it to tell whether a result is still pending.
     */
    public static void getResultFromJsCode(final WebView webview, final String jsCode, final boolean requestFromUser) {
        // Returns before the flag is raised, so no one waits for a callback that will never come.
        if (jsCode == null || jsCode.length() == 0) {
            return;
        }
        Globals.receivingJsCode = true;
        try {
            // evaluateJavascript runs nothing unless JavaScript is enabled, so it is switched on
            // for every call.
            webview.getSettings().setJavaScriptEnabled(true);
            // The value reaches onReceiveValue as JSON text on the UI thread. A script that
            // returns nothing yields the text null. When requestFromUser is false, that text falls
            // through to the final branch below.
            webview.evaluateJavascript("(function() { " + jsCode + " })();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    try {
                        // The result comes as a JSON value: a string keeps its surrounding quotes until here.
                        String unescapedS = StringEscapeUtils.unescapeJava(s != null && s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s);

                        Logger.logDebug(LOG_TAG, "##Run JsCode: " + jsCode + "\n" +
                                "##Result JsCode (only the first 100 chars of result are display here): " + AndroidTools.getFirstString(unescapedS, 500) + "\n" +
                                "##END of Run JsCode");

                        // The finally block still clears the pending flag on this early return.
                        if (unescapedS == null || unescapedS.length() <= 0) {
                            return;
                        }

                        // These Globals error flags are set whenever the error names appear
                        // anywhere in the result, such as in an error page's HTML. Nothing in this
                        // class clears them.
                        if (unescapedS.contains("ERR_SSL_VERSION_OR_CIPHER_MISMATCH")) {
                            Globals.ERR_SSL_VERSION_OR_CIPHER_MISMATCH = true;
                        }
                        if (unescapedS.contains("ERR_NAME_NOT_RESOLVED")) {
                            Globals.ERR_NAME_NOT_RESOLVED = true;
                        }

                        // Each row must split into exactly three fields. The type tag in the first
                        // field is dropped, and rows with any other count are skipped. split drops
                        // trailing empty strings, so a row whose HTML is empty gives two fields
                        // and is skipped.
                        if (!requestFromUser && unescapedS.contains(FIELD_SEP)) {
                            List<Server.HttpSource> urlSearchCodeList = Collections.synchronizedList(new ArrayList());

                            String[] rows = unescapedS.split(ROW_SEP);
                            for (String row : rows) {
                                String[] fields = row.split(FIELD_SEP);
                                if (fields.length == 3) { //Type / URL / source
                                    Server.HttpSource urlSearch = new Server.HttpSource();
                                    urlSearch.setUrl(fields[1]);
                                    urlSearch.setSource(fields[2]);
                                    Logger.logDebug(LOG_TAG, "##HtmlSources ADD: " + urlSearch);
                                    urlSearchCodeList.add(urlSearch);
                                }
                            }

                            // The whole batch is handed over in one call after every row has been
                            // parsed.
                            Globals.exchangeDataServer.addHtmlSourcesVisited(urlSearchCodeList);


                        } else if (requestFromUser) { // from user set it as document URL
                            // A user script has no page URL of its own, so its result is stored
                            // under the fixed name "javascript:jscode".
                            Server.HttpSource urlSearch = new Server.HttpSource();
                            urlSearch.setUrl("javascript:jscode");
                            urlSearch.setSource(unescapedS);
                            Globals.exchangeDataServer.addHtmlSourcesVisited(urlSearch);
                        } else {
                            // not expected: results without "__FIELD_SEP__" that are not requested by the user
                            Logger.logError(LOG_TAG, "Extra injection! " + unescapedS, null);
                            // Stored under the fixed name "EXTRA INJECTION" so the result still
                            // reaches the exchange server and can be told apart from page sources.
                            Server.HttpSource urlSearch = new Server.HttpSource();
                            urlSearch.setUrl("EXTRA INJECTION");
                            urlSearch.setSource(unescapedS);
                            Globals.exchangeDataServer.addHtmlSourcesVisited(urlSearch);
                        }
                    } catch (Exception xx) {
                        // Any exception is logged here and not thrown, because an exception at
                        // this point would escape into the WebView callback.
                        Logger.logError(LOG_TAG, "error in getResultFromJsCode: ", xx);
                    } finally {
                        Globals.receivingJsCode = false; // after all resolve we can go ahead
                    }
                }
            });
        } catch (Exception e) {
            // If evaluateJavascript throws before it is queued, no callback will run, so the flag
            // has to be cleared here as well.
            Logger.logError(LOG_TAG, "error in final getResultFromJsCode: ", e);
            Globals.receivingJsCode = false;
        }
    }

    public static void addVisitedUrl(String blobUrl, boolean isRedirect, boolean isMainFrame, String methodName, Map<String, String> requestHeaders, String postData) {
        // The server gets the URL after Blob.removeBlobFromString, while the log lines below show
        // it as it came in. A null header map is still passed to the server; it only changes which
        // log message is written.
        Globals.exchangeDataServer.addUrlVisited(Blob.removeBlobFromString(blobUrl), isRedirect, isMainFrame, methodName, requestHeaders, postData);
        if (requestHeaders == null || requestHeaders.size() == 0) {
            Logger.logDebug(LOG_TAG, "##VISITED URL: " + blobUrl + " neither method nor headers");
        } else {
            Logger.logDebug(LOG_TAG, "##VISITED URL: " + blobUrl + " method: " + methodName + " headers: " + requestHeaders.toString());
        }
    }

    public static List<String> getVisitedUrls() {
        // Reads from the current exchangeDataServer, so after resetVariables this list starts over
        // from the new instance.
        return Globals.exchangeDataServer.getVisitedUrls();
    }


    public static void addCookiesToUrl(String url, String cookiesString) {
        Logger.logDebug(LOG_TAG, "##COOKIES: " + cookiesString + " ##for URL: " + url);
        Globals.exchangeDataServer.addCookiesToUrl(url, cookiesString);
    }

    /**
     * Posts all view changes to the UI thread. visible controls the action bar, the app bar and
     * the info text. The WebView is shown only when alreadyLoadingWebsite is set, whatever visible
     * is. With visible=false and alreadyLoadingWebsite=false, the bars and WebView are hidden and
     * the spinner is shown. With visible=true and alreadyLoadingWebsite=false, the bars, title and
     * info text are shown and the spinner gives way to the image.
     */
    public static void setAppVisibility(final MainActivity activity, final boolean visible, final boolean alreadyLoadingWebsite) {
        Logger.logDebug(LOG_TAG, "#####INIT STEPS##### setAppVisibility: " + visible + " calledByKodi: " + Globals.calledByAlfa);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    try {
                        if (!visible) {
                            if (activity.getSupportActionBar() != null) {
                                activity.getSupportActionBar().hide();
                            }
                            if (MainActivity.appBarLayout != null) {
                                MainActivity.appBarLayout.setVisibility(View.GONE);
                            }
                        } else {
                            if (activity.getSupportActionBar() != null) {
                                activity.getSupportActionBar().show();
                            }
                            if (MainActivity.appBarLayout != null) {
                                MainActivity.appBarLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception ex) {
                        // dont worry
                    }

                    // mLayout is only ever made visible here; a false visible leaves it as it was.
                    if (MainActivity.mLayout != null && visible) {
                        MainActivity.mLayout.setVisibility(View.VISIBLE);
                    }
                    setWebviewVisibility(activity, alreadyLoadingWebsite);

                    if (visible) {
                        // An empty url gives a title of the app name followed by a single space.
                        setAppTitle(activity, "");
                    }

                    if (MainActivity.textInfo != null) {
                        if (visible && !alreadyLoadingWebsite) {
                            if (Globals.calledByAlfa) {
                                MainActivity.textInfo.setText(textCalledByAlfa);
                            } else {
                                MainActivity.textInfo.setText(textCalledByUser);
                            }
                            MainActivity.textInfo.setVisibility(View.VISIBLE);
                        } else {
                            MainActivity.textInfo.setVisibility(View.GONE);
                        }
                    }
                    // The spinner is asked for when the app is hidden. Since this code already
                    // runs on the UI thread, the nested runOnUiThread call runs at once.
                    setSpinnerGifVisibility(activity, !visible, alreadyLoadingWebsite);
                } catch (Exception e) {
                    Logger.logError(LOG_TAG, "##Error changing visibility", e);
                }
            }
        });
    }

    /**
     * Replacing exchangeDataServer discards every collected URL, source and cookie string.
     * Clearing both JavaScript flags releases anything waiting on a result, and all four timing
     * fields go back to 0.
     */
    public static void resetVariables() {
        Globals.pageFinished = false;
        Globals.pageError = false;
        Globals.exchangeDataServer = new ExchangeDataServer();
        Globals.receivingJsCode = false;
        Globals.receivingDirectJsCode = false;

        // RESET STATS
        Globals.startTotalTime = 0;
        Globals.stopTotalTime = 0;

        Globals.startNavigationTime = 0;
        Globals.stopNavigationTime = 0;

        Logger.logDebug(LOG_TAG, "##Reset variables done: ");
    }

    public static void resetVariablesForStart() {
        // PREPARE INTERNAL VARIABLES
        resetVariables();

        // Set after resetVariables, which zeroes it. showStats measures total time from this
        // value.
        Globals.startTotalTime = new Date().getTime();
    }

    /**
     * Sets the title on whichever action bar exists, the platform one or the support one. Any
     * error is ignored, so a title failure never stops the caller.
     */
    public static void setAppTitle(MainActivity activity, String url) {
        try {
            String appNameStr = activity.getResources().getString(R.string.app_name);
            if (activity.getActionBar() != null) {
                activity.getActionBar().setTitle(appNameStr + " " + url);
            }
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(appNameStr + " " + url);
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    public static void initWebview(MainActivity activity, String url, String paramSendData, String paramSendMethod) {
        // Goes through the full retry path of loadUrl. A null paramSendData means a plain GET, and
        // any other value builds the POST page.
        WebViewTools.loadUrl(activity, url, false, paramSendData, paramSendMethod);
    }

    public static void endWebviewAndResetVariables(MainActivity activity, boolean clean) {
        // Variables are reset before the WebView is hidden. A clean load of about:blank also
        // leaves pending extra headers unused, because _loadUrl skips them for that URL.
        resetVariables();
        setWebviewVisibility(activity, false);
        if (clean) {
            WebViewTools.loadUrl(activity, "about:blank", false);
        }
    }



    /**
     * Handles three cases. javascript: URLs load with no headers. An empty normal URL is logged
     * and dropped. Any other URL gets a header map built for this load only.
     */
    private static void _loadUrl(final MainActivity activity, final String url, final boolean isJavascript, final String paramSendData, final String paramSendMethod) {
        if (isJavascript) {
            MainActivity.webview.loadUrl(url); // heads and POST not needed
        } else if (url == null || url.length() <= 0) {
            Logger.logError(LOG_TAG, "##Error loading URL because it is empty!", null);
            return;
        } else {
            Map<String, String> conditionalHeadersMap = new HashMap<String, String>();
            // globalHeaderToRemove is copied into every load. If globalExtraHeaders has the same
            // key, its value wins because it is put in afterwards.
            if (Globals.globalHeaderToRemove != null && Globals.globalHeaderToRemove.size() > 0) {
                conditionalHeadersMap.putAll(Globals.globalHeaderToRemove);
            }
            if (Globals.globalExtraHeaders != null &&
                    Globals.globalExtraHeaders.size() > 0 &&
                    // only add some extra headers IF NOT NAVIGATING inside about:blank (all errors)
                    !url.startsWith("about:blank")) {
                // Extra headers are used once and then replaced by an empty map. A load of
                // about:blank does not use them, so they stay for the next real load.
                conditionalHeadersMap.putAll(Globals.globalExtraHeaders);
                // now clean they so in next link only will be used the standard ones
                Globals.globalExtraHeaders = new HashMap<>();
            }


            // A null paramSendData means a GET with the headers. Any other value loads a generated
            // page, using url as its base URL so that the page takes the target's origin.
            if (paramSendData == null) {
                MainActivity.webview.loadUrl(url, conditionalHeadersMap);
            } else { // for POST we need a temporal HTML page with headers, etc!
                try {
                    // GET THE HTML + JAVASCRIPT CODE
                    String htmlCodeStr = prepareHtmlForBodyAndHeaders(activity, url, paramSendMethod, paramSendData, conditionalHeadersMap);

                    // SHOW AND REDIRECT
                    MainActivity.webview.loadDataWithBaseURL(url, htmlCodeStr, "text/html", "UTF-8", null);
                } catch (IOException e) {
                    // If the asset cannot be read, the error is logged and nothing is loaded.
                    Logger.logError(LOG_TAG, "##Error on prepareHtmlForBodyAndHeaders", e);
                }
            }
        }
    }

    private static String prepareHtmlForBodyAndHeaders(MainActivity activity, String url, String paramSendMethod, String paramSendData, Map<String, String> conditionalHeadersMap) throws IOException {
        // Fills the placeholders in the assets page www/postdata.html; String.replace changes
        // every occurrence. The URL and body are escaped with escapeEcmaScript for JavaScript
        // string literals, while the method goes in unescaped and defaults to "POST". The asset
        // bytes are decoded with the platform default charset.
        String htmlCodeStr = new String(
                IOUtils.readFully(
                        activity.getAssets().open("www/postdata.html")
                )
        ).replace("PARAM_URL", StringEscapeUtils.escapeEcmaScript(url))
                .replace("PARAM_METHOD", paramSendMethod == null ? "POST" : paramSendMethod)
                .replace("PARAM_BODY", paramSendData == null ? "" : StringEscapeUtils.escapeEcmaScript(paramSendData)); // empty body for GET

        StringBuilder extraHeadersToAdd = new StringBuilder();

        // The headers become a JavaScript object literal, with a trailing comma after each entry.
        extraHeadersToAdd.append("{");
        for (Map.Entry<String, String> entry : conditionalHeadersMap.entrySet()) {
            System.out.println(entry.getKey() + "/" + entry.getValue());
            extraHeadersToAdd.append("\"" + StringEscapeUtils.escapeEcmaScript(entry.getKey()) + "\": \"" + StringEscapeUtils.escapeEcmaScript(entry.getValue()) + "\",");
        }
        extraHeadersToAdd.append("}");

        // The replaceAll turns the last ",}" into "}". For one header, {"Referer": "x",} becomes
        // {"Referer": "x"}, and an empty map simply stays "{}".
        htmlCodeStr = htmlCodeStr.replace("PARAM_HEADERS", extraHeadersToAdd.toString().replaceAll("\\,\\}", "}"));
        return htmlCodeStr;
    }


    public static void loadUrl(final MainActivity activity, final String url, final boolean isJavascript) {
        // Passes null data and method, so this overload always takes the GET or javascript: path.
        loadUrl(activity, url, isJavascript, null, null);
    }


    /**
     * Does nothing if no WebView exists yet. Makes up to three attempts: a direct load, a load
     * after stopLoading, and finally stopLoading followed by a load posted to the WebView's queue.
     * The posted load runs later, outside these try blocks.
     */
    public static void loadUrl(final MainActivity activity, final String url, final boolean isJavascript, final String paramSendData, final String paramSendMethod) {
        if (MainActivity.webview == null) {
            return;
        }

        try {
            Logger.logDebug(LOG_TAG, "##URL TO LOAD NOW: " + url);
            _loadUrl(activity, url, isJavascript, paramSendData, paramSendMethod);
        } catch (Exception e1) {
            try {
                Logger.logInfo(LOG_TAG, "##NEEDED STOP LAST LOADING BEFORE: " + url);

                // stop last load and retry once
                MainActivity.webview.stopLoading();
                _loadUrl(activity, url, isJavascript, paramSendData, paramSendMethod);
            } catch (Exception e2) { // try again
                try {
                    Logger.logInfo(LOG_TAG, "##URL TO QUEUE LOAD (RISK OF NOTHING LOADED!!!!): " + url);
                    // last retry: stop last load and queue the load
                    MainActivity.webview.stopLoading();
                    MainActivity.webview.post(new Runnable() {
                        public void run() {
                            _loadUrl(activity, url, isJavascript, paramSendData, paramSendMethod);
                        }
                    });
                } catch (Exception e3) {
                    Logger.logError(LOG_TAG, "##Error loading URL '" + url + "'", e3);
                }
            }
        }
    }

    public static void showStats() {
        // Integer division truncates to whole seconds: a start of 1000 ms and a stop of 3500 ms
        // give 2. If resetVariablesForStart was never called, startTotalTime is 0 and the total
        // becomes the epoch time in seconds.
        Globals.stopTotalTime = new Date().getTime();

        // SHOW STATS:
        long timeSec = (Globals.stopTotalTime - Globals.startTotalTime) / 1000;
        Logger.logDebug(LOG_TAG, "##STATS Total time: " + timeSec + "\"");

        // Navigation times are not set in this class; if both are still 0, navigation is 0 and
        // other time equals the total.
        long navigationSec = (Globals.stopNavigationTime - Globals.startNavigationTime) / 1000;
        Logger.logDebug(LOG_TAG, "##\tSTATS  Navigation time: " + navigationSec + "\"");

        long otherSec = timeSec - navigationSec;
        Logger.logDebug(LOG_TAG, "##\tSTATS  Other time: " + otherSec + "\"");

    }

    /**
     * The WebView is visible only while a website is loading. Without a WebView the call does
     * nothing.
     */
    private static void setWebviewVisibility(MainActivity activity, boolean alreadyLoadingWebsite) {
        if (MainActivity.webview != null) {
            if (alreadyLoadingWebsite) {
                MainActivity.webview.setVisibility(View.VISIBLE);
            } else {
                MainActivity.webview.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Manage the received webview
     */
    public static void manageWebview(final MainActivity activity, WebView webview, String userAgent) {
        // A null WebView returns before any setting is applied. Otherwise the WebView gets
        // JavaScript, cookies, storage and cache settings, a user agent, and the app's chrome and
        // web clients.
        if (webview == null) {
            return;
        }

        // for debugging with google chrome
        WebView.setWebContentsDebuggingEnabled(true);
        // false clears only the in-memory cache, leaving cached files on disk in place.
        webview.clearCache(false);

        webview.getSettings().setJavaScriptEnabled(true);
        MCookieManager.enableAllCookies(activity, webview);

        // enable scroll on WebView BUTTON BAR (slider bars inside)
        webview.setVerticalScrollBarEnabled(true);
        webview.setHorizontalScrollBarEnabled(true);

        // SOME MORE FUNCTIONS AND FIXES
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webview.getSettings().setSupportMultipleWindows(false);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setAllowContentAccess(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setAllowFileAccessFromFileURLs(true);
        webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webview.getSettings().setSaveFormData(true);
        webview.getSettings().setSavePassword(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        // HTML5 dom storage
        webview.getSettings().setDomStorageEnabled(true);

        // max cache 10 mb
        webview.getSettings().setAppCacheMaxSize(10 * 1024 * 1024);
        webview.getSettings().setAppCachePath(AndroidTools.WEBVIEW_CACHE_FOLDER);
        Logger.logInfo(LOG_TAG, "##WEBVIEW CACHE LOCATED AT: " + AndroidTools.WEBVIEW_CACHE_FOLDER);
        webview.getSettings().setAppCacheEnabled(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // cache + network
        webview.getSettings().setBlockNetworkImage(false);
        webview.getSettings().setBlockNetworkLoads(false);

        webview.getSettings().setDatabaseEnabled(true);
        // The stock user agent is recorded once, from the first WebView before any override. Later
        // calls with an empty userAgent can then restore it even after a custom one was set.
        if (Globals.DEFAULT_WEBVIEW_USER_AGENT == null) {
            Globals.DEFAULT_WEBVIEW_USER_AGENT = webview.getSettings().getUserAgentString();
        }
        if (userAgent != null && userAgent.length() > 0) {
            webview.getSettings().setUserAgentString(userAgent);
        } else {
            webview.getSettings().setUserAgentString(Globals.DEFAULT_WEBVIEW_USER_AGENT);
        }
        // Read back from the settings, so it holds the user agent that is actually in effect.
        Globals.CURRENT_WEBVIEW_USER_AGENT = webview.getSettings().getUserAgentString();


        webview.getSettings().setLoadWithOverviewMode(true);

        // always allow mixed content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // set custom chrome and web clients
        webview.setWebChromeClient(new CustomWebChromeClient());
        // MyWebViewClient gets both the activity and this WebView.
        webview.setWebViewClient(new MyWebViewClient(activity, webview));

        MCookieManager.enableAllCookies(activity, webview);
    }

    /**
     * Raises receivingDirectJsCode and runs jsCode as a javascript: URL, so no headers are sent.
     * Errors go to the page console. The script then navigates to
     * Globals.MY_PROTOCOL_DIRECT_JS_CODE_FINISHED as the end marker. This class clears the flag
     * only in resetVariables.
     */
    public static void launchDirectCodeJavascript(final MainActivity activity, WebView webview, final String jsCode) {
        webview.getSettings().setJavaScriptEnabled(true);
        try {
            Globals.receivingDirectJsCode = true;

            // The arrow-function wrapper needs a WebView engine with ES6 support.
            loadUrl(activity, "javascript: " +
                    "((() => {" +
                    "       try { " + jsCode + " } catch" +
                    " (launchDirectJavascriptError) { console.error('#Got a LaunchDirectJavascriptError: ' + launchDirectJavascriptError); }" +
                    "; window.location = '" + Globals.MY_PROTOCOL_DIRECT_JS_CODE_FINISHED + "';" +
                    "     }))();" +
                    "", true);
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "Failed at launchDirectCodeJavascript: ", e);
        }
    }

    /**
     * Uses the same wrapper as launchDirectCodeJavascript but neither raises receivingDirectJsCode
     * nor navigates to the finish URL, so callers get no signal when the code is done.
     */
    public static void launchDirectCodeJavascriptNeedDummyWait(final MainActivity activity, WebView webview, final String jsCode) {
        webview.getSettings().setJavaScriptEnabled(true);
        try {
            loadUrl(activity, "javascript: " +
                    "((() => {" +
                    "       try { " + jsCode + " } catch" +
                    " (launchDirectJavascriptError) { console.error('#Got a LaunchDirectJavascriptError: ' + launchDirectJavascriptError); }" +
                    ";" +
                    "      }))();" +
                    "", true);
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "Failed at launchDirectCodeJavascriptNeedDummyWait: ", e);
        }
    }

    /**
     * Has three states. While a website loads, both the spinner and the image are hidden. With
     * showSpinner set, the spinner is set up once on a dark background. Otherwise the background
     * turns white, the spinner is hidden and the image is shown.
     */
    private static void setSpinnerGifVisibility(final MainActivity activity, final boolean showSpinner, final boolean alreadyLoadingWebsite) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // we have the visibility of the webview that is used to hide all
                    if (alreadyLoadingWebsite) {

                        // keep the views hidden because the webview will be shown instead of them
                        if (MainActivity.spinnerView != null) {
                            MainActivity.spinnerView.setVisibility(View.GONE);
                        }
                        if (MainActivity.imageView != null) {
                            MainActivity.imageView.setVisibility(View.GONE);
                        }

                    } else if (showSpinner) { // main app start and no webview yet loaded

                        // Later calls with showSpinner do nothing and leave the views as they
                        // were.
                        if (!spinnerLoaded) { // only once

                            if (MainActivity.cLayout != null) {
                                MainActivity.cLayout.setBackgroundColor(Color.rgb(18, 16, 18));
                            }

                            if (MainActivity.imageView != null) {
                                MainActivity.imageView.setVisibility(View.GONE);
                            }

                            if (MainActivity.spinnerView != null) {
                                MainActivity.spinnerView.setVisibility(View.VISIBLE);
                                // Layout params are in pixels and are set before Glide loads the
                                // gif into the view.
                                MainActivity.spinnerView.getLayoutParams().width = 600;
                                MainActivity.spinnerView.getLayoutParams().height = 450;
                                Glide.with(activity.getApplicationContext()).load(R.drawable.loading).into(MainActivity.spinnerView);
                                MainActivity.spinnerView.invalidate();
                                // Set only inside the spinnerView check, so if the view is null
                                // the setup is tried again on the next call.
                                spinnerLoaded = true;
                            }
                        }
                    } else { // no webview shown: show the image view again
                        if (MainActivity.cLayout != null) {
                            MainActivity.cLayout.setBackgroundColor(Color.WHITE);
                        }
                        if (MainActivity.spinnerView != null) {
                            MainActivity.spinnerView.setVisibility(View.GONE);
                            // Replaces whatever Glide placed in the view with the plain resource.
                            MainActivity.spinnerView.setImageResource(R.drawable.loading);
                        }
                        if (MainActivity.imageView != null) {
                            MainActivity.imageView.setVisibility(View.VISIBLE);
                            MainActivity.imageView.invalidate();
                        }

                    }
                } catch (Exception e) {
                    Logger.logError(LOG_TAG, "##Error loading spinner gif", e);
                }
            }
        });
    }

    public static void getSource() {
    }

    public static void saveWeb(WebView webView, String html) {
    }

    public static void getResultFromJsCodeForEarlyInjectionAjaxInterceptor(final WebView webview) {
    }
}
