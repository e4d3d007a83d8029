/*
 * Holds defaults and mutable static state with no locking of its own. The WebView clients set the
 * page, script and error fields. The web server's browse flow replaces the header maps, polls the
 * flags and serializes exchangeDataServer as its reply.
 */
package com.zalrevex.alfamobileassistant.Globals;

import com.zalrevex.alfamobileassistant.Filters.AntiMalwareFilter;
import com.zalrevex.alfamobileassistant.MainActivity;
import com.zalrevex.alfamobileassistant.Parsing.UserCommand;
import com.zalrevex.tools.assistant.server.ExchangeDataServer;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide state shared by the activity, the WebView clients and the web server thread.
 * The flags the web server waits on are volatile, since the WebView writes them on the UI thread.
 */
public class Globals {
    public static final boolean DEFAULT_VALUE_DEBUG_LOG_ENABLED = false;
    public static final boolean DEFAULT_VALUE_ANTIMALWARE_FILTER_ENABLED = true;
    /**
     * MyWebViewClient matches this prefix with startsWith to learn that direct JavaScript has
     * finished, and then clears receivingDirectJsCode.
     */
    public static final String MY_PROTOCOL_DIRECT_JS_CODE_FINISHED = "alfaassistant://directjscodefinished";
    /**
     * This is only the starting port: after binding, initializeServer stores the port the server
     * really listens on in webServerPort.
     */
    public static final int DEFAULT_WEB_SERVER_PORT = 48884;

    public static volatile boolean AppTerminating = false;
    public static boolean appIniciada = false;
    public static boolean appWasCalledByAlfa = false;
    public static boolean calledByAlfa = false;
    public static boolean debugLogFromLogoClick = false;
    public static volatile boolean pageFinished = false;
    public static volatile boolean pageError = false;
    public static volatile boolean receivingJsCode = false;
    public static volatile boolean receivingDirectJsCode = false;
    public static boolean ERR_SSL_VERSION_OR_CIPHER_MISMATCH = false;
    public static boolean ERR_NAME_NOT_RESOLVED = false;
    public static boolean useAntiMalwareFilter = DEFAULT_VALUE_ANTIMALWARE_FILTER_ENABLED;
    /**
     * This is a boxed Boolean; Logger tests it with Boolean.TRUE.equals, so null counts as off.
     */
    public static Boolean debugEnabled = DEFAULT_VALUE_DEBUG_LOG_ENABLED;

    public static String DEFAULT_WEBVIEW_USER_AGENT = null;
    public static String CURRENT_WEBVIEW_USER_AGENT = null;
    /**
     * Each failure assigns a new message here, replacing the previous one.
     */
    public static String callbackErrors = "";

    public static UserCommand.CmdReceived commandRequested = UserCommand.CmdReceived.NONE;
    public static AntiMalwareFilter antiMalwareFilter = new AntiMalwareFilter();
    public static volatile ExchangeDataServer exchangeDataServer = new ExchangeDataServer();
    /**
     * The web server replaces this map for each request, on the UI thread, before the page loads.
     */
    public static Map<String, String> globalExtraHeaders = new HashMap<>();
    /**
     * Only the keys matter; the web server stores an empty string as each value.
     */
    public static Map<String, String> globalHeaderToRemove = new HashMap<>();
    /**
     * browse reaches the UI thread through this activity, so while it is null every request with a
     * url fails with a 500 reply.
     */
    public static MainActivity lastMainActivity = null;
    public static int webServerPort = DEFAULT_WEB_SERVER_PORT;

    public static volatile long startTotalTime = 0;
    public static volatile long stopTotalTime = 0;
    /**
     * These hold epoch milliseconds; MyWebViewClient sets the navigation pair at each page start
     * and finish.
     */
    public static volatile long startNavigationTime = 0;
    public static volatile long stopNavigationTime = 0;
}
