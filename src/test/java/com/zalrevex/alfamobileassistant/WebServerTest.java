/*
 * Runs a small local site on the JDK HttpServer beside the app and checks the app's web server end
 * to end. A query naming a url, method, headers, post data, JavaScript or a timeout makes the
 * WebView load the page. The answer is JSON with the visited URLs, cookies and page sources. The
 * site records every request in received so tests can check what reached it. Further tests cover
 * per-load extra headers, the malware filter blocking scripts, and the check-server button when
 * the server is up and when it is down.
 */
package com.zalrevex.alfamobileassistant;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.zalrevex.alfamobileassistant.Globals.Globals;
import com.zalrevex.alfamobileassistant.Services.WebserverListenerService;
import com.zalrevex.alfamobileassistant.WebView.WebViewTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WebServerTest extends AppTestBase {
    private HttpServer site;
    /**
     * Filled from the site's handler threads while tests read it, hence the synchronized list.
     * Each entry holds method, path, X-Test header and body, for example "GET / X-Test=uno body=".
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startSite() throws Exception {
        // Port 0 lets the system pick a free port, which page() reads back.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is read in full before answering, and a missing X-Test header prints as
            // null.
            received.add(exchange.getRequestMethod() + " " + path + " X-Test=" + exchange.getRequestHeaders().getFirst("X-Test")
                    + " body=" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The root page holds a frame pointing to /frame and a synchronous XHR to /data, so
            // one load makes three requests. Any other path gets a small JSON body.
            String body = path.equals("/") ? "<html><head><title>Portada</title></head><body><iframe src=\"/frame\"></iframe><script>"
                    + "var x = new XMLHttpRequest(); x.open('GET', '/data', false); x.send();</script></body></html>"
                    : path.equals("/frame") ? "<html><body>Marco</body></html>" : "{\"ok\":1}";
            // Every answer sets sid=abc, which the cookie assertion looks for.
            exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is counted in UTF-8 bytes, matching what is written.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        site.start();
    }

    @After
    public void stopSite() {
        // Stops without waiting for open exchanges.
        site.stop(0);
    }

    private String page() {
        return "http://127.0.0.1:" + site.getAddress().getPort() + "/";
    }

    private static String enc(String value) {
        // Query values carry URLs and JSON, so they must be URL-encoded.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @Test
    public void browseAnswersWhatTheWebViewSawAndShowsTheScreenAgain() throws Exception {
        MainActivity activity = launch(null).get();
        // Asks the app to load the page with a JavaScript snippet and one extra header given as a
        // Name/Value JSON list.
        String answer = get(server() + "?url=" + enc(page()) + "&jsCode=" + enc("return document.title")
                + "&headers=" + enc("[{\"Name\":\"X-Test\",\"Value\":\"uno\"}]"));
        assertTrue(answer, answer.startsWith("200 "));
        // substring(4) drops the three-digit status and its space, leaving only the JSON.
        JsonNode json = new ObjectMapper().readTree(answer.substring(4));
        List<String> urls = new ArrayList<>();
        json.get("urlsVisited").forEach(u -> urls.add(u.get("url").asText()));
        // The expected order is the root, then the XHR to /data while the page runs, then the
        // frame.
        assertEquals(List.of(page(), page() + "data", page() + "frame"), urls);
        assertTrue(json.get("cookies").get(page()).asText().contains("sid=abc"));
        List<String> sources = new ArrayList<>();
        json.get("htmlSources").forEach(s -> sources.add(s.get("url").asText() + " " + s.get("source").asText()));
        // Sources come frame first under its relative URL, then the root page, then the snippet's
        // result under a javascript: label.
        assertTrue(sources.get(0).startsWith("/frame <html><head></head><body>Marco"));
        assertTrue(sources.get(1).startsWith(page() + " <html><head><title>Portada"));
        assertEquals("javascript:jscode Portada", sources.get(2));
        // The extra header reached the site with the root GET.
        assertTrue(received.contains("GET / X-Test=uno body="));
        // The connections log gains a row ending with the client address and the requested URL.
        assertTrue(MainActivity.listItems.get(0).endsWith(" 127.0.0.1 " + page()));
        // After idle the screen is back, with its usual text, visibility and title.
        idle();
        assertEquals(WebViewTools.textCalledByUser, MainActivity.textInfo.getText().toString());
        assertEquals(View.VISIBLE, MainActivity.textInfo.getVisibility());
        assertEquals("Alfa Mobile Assistant", activity.getSupportActionBar().getTitle().toString().trim());
    }

    @Test
    public void postGoesThroughPostdataPageAndUnreachableUrlAnswersInTime() throws Exception {
        launch(null);
        // The POST body must reach the site unchanged, and the site's JSON reply appears escaped
        // inside the app's answer.
        String answer = get(server() + "?url=" + enc(page() + "form") + "&method=POST&postData=" + enc("{\"a\":\"5$\"}"));
        assertTrue(received.contains("POST /form X-Test=null body={\"a\":\"5$\"}"));
        assertTrue(answer.contains("{\\\"ok\\\":1}"));

        long start = System.nanoTime();
        // Port 1 refuses connections; with a 4000 ms timeout the app must answer within 5000 ms
        // and still list the URL first.
        answer = get(server() + "?url=" + enc("http://127.0.0.1:1/") + "&timeout=4000");
        assertTrue((System.nanoTime() - start) / 1000000 < 5000);
        assertTrue(answer, answer.startsWith("200 {\"urlsVisited\":[{\"url\":\"http://127.0.0.1:1/\""));
    }

    @Test
    public void extraHeadersGoWithOneLoadOnlyAndRemovedHeadersAreBlank() {
        MainActivity activity = launch(null).get();
        // One global extra header and one header to remove, the second sent blank.
        Globals.globalExtraHeaders = Map.of("X-Test", "uno");
        Globals.globalHeaderToRemove = Map.of("Referer", "");
        WebViewTools.initWebview(activity, page(), null, null);
        ShadowWebView webview = Shadow.extract(MainActivity.webview);
        // The first load sends both the extra header and a blank Referer.
        assertEquals(Map.of("X-Test", "uno", "Referer", ""), webview.getLastAdditionalHttpHeaders());
        WebViewTools.initWebview(activity, page(), null, null);
        // The second load keeps only the blank Referer, so extras go with a single load.
        assertEquals(Map.of("Referer", ""), webview.getLastAdditionalHttpHeaders());
    }

    @Test
    public void malwareFilterGivesListedHostsAnEmptyAnswerAndLetsOthersLoad() {
        launch(null);
        // The page loads scripts from the listed host, from a subdomain of it, and /data from the
        // site.
        MainActivity.webview.loadDataWithBaseURL(page(), "<script src='http://coinhive.com/m.js'></script>"
                + "<script src='http://ws1.coinhive.com/m.js'></script><script src='/data'></script>", "text/html", "UTF-8", null);
        // Only /data is visited and reaches the site; the two blocked scripts never produce a
        // request.
        assertEquals(List.of(page() + "data"), Globals.exchangeDataServer.getVisitedUrls());
        assertEquals(List.of("GET /data X-Test=null body="), received);
    }

    @Test
    public void checkButtonReportsTheServerUpAndKeepsTheReasonWhenDown() throws Exception {
        launch(null);
        MainActivity.checkWebServer.performClick();
        while (ShadowToast.getLatestToast() == null) idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Servidor web activo en el puerto "));

        // With the server stopped, a second check must fail.
        WebserverListenerService.stopServer();
        MainActivity.checkWebServer.performClick();
        while (Globals.callbackErrors.isEmpty()) idle();
        idle();
        assertTrue(Globals.callbackErrors.startsWith("El servidor web no responde en el puerto "));
        assertEquals(View.VISIBLE, MainActivity.errorWebServer.getVisibility());
        // Tapping the error view shows the stored reason in a dialog.
        MainActivity.errorWebServer.performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(Globals.callbackErrors, message.getText().toString());
    }
}
