// Stand-in for the WebView's engine (a renderer, not rebuilt): Robolectric has no Chromium, so this
// shadow hands page loading and JavaScript to HtmlUnit and drives the WebViewClient callbacks.
package stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.htmlunit.BrowserVersion;
import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.WebResponseData;
import org.htmlunit.WebWindow;
import org.htmlunit.corejs.javascript.ScriptRuntime;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.util.Cookie;
import org.htmlunit.util.NameValuePair;
import org.htmlunit.util.UrlUtils;
import org.htmlunit.util.WebConnectionWrapper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowHtmlUnitWebView extends ShadowWebView {
  private static final int TIMEOUT_MS = 15_000;
  private static final int SETTLE_MS = 500;

  @RealObject private WebView view;
  private WebClient client; // one per WebView, created on first use
  private WebWindow top;
  private volatile WebRequest mainRequest; // the request that fetches the top window's document
  private volatile WebResourceResponse pendingDoc; // loadDataWithBaseURL's document
  private volatile String started; // url whose onPageFinished is due
  private volatile Page startedOn; // top page when that load started

  @Implementation
  @Override
  protected void loadUrl(String url) {
    loadUrl(url, Collections.emptyMap());
  }

  @Implementation
  @Override
  protected void loadUrl(String url, Map<String, String> headers) {
    super.loadUrl(url, headers);
    if (url == null) return;
    if (url.regionMatches(true, 0, "javascript:", 0, 11)) {
      try {
        page().executeJavaScript(url); // on the current page, no navigation of its own
      } catch (RuntimeException e) {
        System.err.println("javascript: url failed: " + e);
      }
      finish();
    } else {
      load(url, headers, null);
    }
  }

  @Implementation
  @Override
  protected void loadDataWithBaseURL(String baseUrl, String data, String mime, String enc, String historyUrl) {
    super.loadDataWithBaseURL(baseUrl, data, mime, enc, historyUrl);
    mime = mime == null ? "text/html" : mime;
    enc = enc == null ? "UTF-8" : enc;
    byte[] bytes = (data == null ? "" : data).getBytes(Charset.forName(enc));
    if (baseUrl == null || !baseUrl.startsWith("http")) { // no origin to serve it from: a data: url
      load("data:" + mime + ";charset=" + enc + ";base64," + Base64.getEncoder().encodeToString(bytes), null, null);
    } else {
      load(baseUrl, null, new WebResourceResponse(mime, enc, new ByteArrayInputStream(bytes)));
    }
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    String json = "null"; // a real WebView answers the JSON encoding of the result
    try {
      Object r = page().executeJavaScript("(function(){try{var r=(0,eval)(\"" + ScriptRuntime.escapeString(script)
          + "\");return r===undefined?null:JSON.stringify(r);}catch(e){return null;}})()").getJavaScriptResult();
      if (r instanceof CharSequence) json = r.toString();
    } catch (RuntimeException e) {
      System.err.println("evaluateJavascript failed: " + e);
    }
    // The callback runs before evaluateJavascript returns, unlike a real WebView, which delivers
    // the value later on the main thread.
    if (callback != null) callback.onReceiveValue(json);
    finish();
  }

  @Implementation
  @Override
  protected String getUrl() {
    Page p = top == null ? null : top.getEnclosedPage();
    return p == null ? super.getUrl() : p.getUrl().toExternalForm();
  }

  @Implementation
  @Override
  protected String getTitle() {
    Page p = top == null ? null : top.getEnclosedPage();
    return p instanceof HtmlPage ? ((HtmlPage) p).getTitleText() : super.getTitle();
  }

  @Implementation
  @Override
  protected void destroy() {
    super.destroy();
    if (client != null) client.close();
    client = null;
    top = null;
  }

  private void load(String url, Map<String, String> headers, WebResourceResponse doc) {
    WebClient wc = client();
    pageStarted(url);
    try {
      BrowserVersion b = wc.getBrowserVersion();
      WebRequest req = new WebRequest(UrlUtils.toUrlUnsafe(url), b.getHtmlAcceptHeader(), b.getAcceptEncodingHeader());
      if (headers != null) headers.forEach(req::setAdditionalHeader);
      mainRequest = req;
      pendingDoc = doc;
      // The page loads synchronously here, so onPageStarted, the request callbacks and
      // onPageFinished all run before loadUrl returns, whereas a real WebView returns at once and
      // calls back later.
      wc.getPage(top, req);
    } catch (Exception e) {
      error(request(url, "GET", headers, true), e);
    } finally {
      pendingDoc = null;
    }
    finish();
  }

  private WebClient client() {
    if (client != null) return client;
    client = new WebClient(BrowserVersion.CHROME) {
      @Override // navigations the page starts itself: links, forms, window.location
      public void download(WebWindow w, String target, WebRequest req, boolean checkHash, boolean forceLoad,
          boolean forceAttachment, String description) {
        boolean main = w.getTopWindow() == w || "_top".equals(target);
        WebViewClient c = getWebViewClient();
        if (c != null && c.shouldOverrideUrlLoading(view, request(req, main))) return;
        if (main) mainRequest = req;
        try {
          super.download(w, target, req, checkHash, forceLoad, forceAttachment, description);
        } catch (RuntimeException e) {
          if (main) error(request(req, true), e.getCause() != null ? e.getCause() : e);
          return;
        }
        if (!main) return;
        pageStarted(req.getUrl().toExternalForm());
        if (Looper.myLooper() != Looper.getMainLooper()) new Handler(Looper.getMainLooper()).post(() -> finish());
      }
    };
    client.getOptions().setJavaScriptEnabled(true);
    // Stylesheets are not processed here, unlike a real WebView, which applies them.
    client.getOptions().setCssEnabled(false);
    client.getOptions().setThrowExceptionOnScriptError(false);
    client.getOptions().setThrowExceptionOnFailingStatusCode(false);
    client.getOptions().setPrintContentOnFailingStatusCode(false);
    client.getOptions().setTimeout(TIMEOUT_MS);
    client.getCache().setMaxSize(0); // every request reaches shouldInterceptRequest
    client.setJavaScriptTimeout(TIMEOUT_MS); // a script never holds the main thread for good
    top = client.getCurrentWindow();
    new WebConnectionWrapper(client) { // every HTTP request: page, iframes, scripts, XHR
      @Override
      public WebResponse getResponse(WebRequest req) throws IOException {
        boolean main = req == mainRequest;
        WebResourceResponse r = pendingDoc;
        if (!main || r == null) {
          WebViewClient c = getWebViewClient();
          r = c == null ? null : c.shouldInterceptRequest(view, request(req, main));
        }
        if (r != null) return toResponse(r, req);
        if (!req.getUrl().getProtocol().startsWith("http")) throw new UnknownServiceException(req.getUrl().toString());
        String ua = getSettings().getUserAgentString();
        if (ua != null && req.getAdditionalHeader("User-Agent") == null) req.setAdditionalHeader("User-Agent", ua);
        return super.getResponse(req);
      }
    };
    return client;
  }

  private HtmlPage page() {
    client();
    try {
      if (top.getEnclosedPage() == null) client.getPage(top, new WebRequest(UrlUtils.URL_ABOUT_BLANK)); // as a new WebView
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return (HtmlPage) top.getEnclosedPage();
  }

  private void pageStarted(String url) {
    started = url;
    startedOn = top.getEnclosedPage();
    WebViewClient c = getWebViewClient();
    if (c != null) c.onPageStarted(view, url, null);
  }

  private void finish() { // after background JS settled: cookies to CookieManager, then onPageFinished
    if (started == null || client == null) return;
    client.waitForBackgroundJavaScript(SETTLE_MS);
    String url = started;
    started = null;
    Page p = top.getEnclosedPage();
    if (p != null && p != startedOn) url = p.getUrl().toExternalForm();
    // Cookies go only one way here, from HtmlUnit into CookieManager, and only when a load
    // finishes; cookies set through CookieManager are not sent with requests, whereas a real
    // WebView reads and writes CookieManager's store directly.
    for (Cookie k : client.getCookieManager().getCookies()) {
      String host = k.getDomain().startsWith(".") ? k.getDomain().substring(1) : k.getDomain();
      CookieManager.getInstance().setCookie((k.isSecure() ? "https://" : "http://") + host
          + (k.getPath() == null ? "/" : k.getPath()), k.getName() + "=" + k.getValue());
    }
    WebViewClient c = getWebViewClient();
    if (c != null) c.onPageFinished(view, url);
  }

  private void error(WebResourceRequest req, Throwable e) {
    int code = e instanceof UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP
        : e instanceof ConnectException ? WebViewClient.ERROR_CONNECT
        : e instanceof InterruptedIOException ? WebViewClient.ERROR_TIMEOUT
        : e instanceof UnknownServiceException ? WebViewClient.ERROR_UNSUPPORTED_SCHEME
        : e instanceof MalformedURLException ? WebViewClient.ERROR_BAD_URL : WebViewClient.ERROR_UNKNOWN;
    String text = "net::ERR_" + (code == WebViewClient.ERROR_HOST_LOOKUP ? "NAME_NOT_RESOLVED"
        : code == WebViewClient.ERROR_CONNECT ? "CONNECTION_REFUSED" : code == WebViewClient.ERROR_TIMEOUT ? "TIMED_OUT"
        : code == WebViewClient.ERROR_UNSUPPORTED_SCHEME ? "UNKNOWN_URL_SCHEME" : "FAILED");
    WebViewClient c = getWebViewClient();
    // Only main-frame failures reach onReceivedError here; a real WebView also reports failed
    // subresources such as iframes and images through this callback.
    if (c != null) c.onReceivedError(view, req, new WebResourceError() {
      @Override public int getErrorCode() { return code; }
      @Override public CharSequence getDescription() { return text; }
    });
  }

  private static WebResourceRequest request(WebRequest r, boolean main) {
    return request(r.getUrl().toExternalForm(), r.getHttpMethod().name(), r.getAdditionalHeaders(), main);
  }

  private static WebResourceRequest request(String url, String method, Map<String, String> headers, boolean main) {
    Map<String, String> h = headers == null ? Collections.emptyMap() : Collections.unmodifiableMap(headers);
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return main; }
      // Redirects and user gestures are always reported as absent, whereas a real WebView reports
      // them when they occur.
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return h; }
    };
  }

  private static WebResponse toResponse(WebResourceResponse r, WebRequest req) throws IOException {
    List<NameValuePair> headers = new ArrayList<>();
    String mime = r.getMimeType() == null ? "text/html" : r.getMimeType();
    headers.add(new NameValuePair("Content-Type", mime + (r.getEncoding() == null ? "" : "; charset=" + r.getEncoding())));
    if (r.getResponseHeaders() != null) r.getResponseHeaders().forEach((k, v) -> headers.add(new NameValuePair(k, v)));
    byte[] body = r.getData() == null ? new byte[0] : r.getData().readAllBytes();
    int status = r.getStatusCode() > 0 ? r.getStatusCode() : 200;
    String reason = r.getReasonPhrase() == null ? "OK" : r.getReasonPhrase();
    return new WebResponse(new WebResponseData(body, status, reason, headers), req, 0);
  }
}
