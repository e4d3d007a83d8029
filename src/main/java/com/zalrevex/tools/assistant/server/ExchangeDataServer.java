/*
 * Collects what one request produced: the URLs loaded in order, a cookie string per URL and the
 * page sources, then hands out snapshots for JSON output. Writers call the add methods. Jackson
 * serializes the three list and map getters in the order urlsVisited, cookies, htmlSources.
 * getVisitedUrls is kept out of the JSON by @JsonIgnore, since it only repeats the URLs already
 * inside urlsVisited. Every member locks the same instance, so an add and a snapshot never
 * interleave.
 */
package com.zalrevex.tools.assistant.server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one web request gathers. The WebView and the web server thread both write, so every
 * member is synchronized and the getters hand out copies.
 */
@JsonPropertyOrder({"urlsVisited", "cookies", "htmlSources"})
public class ExchangeDataServer {

    // One loaded URL with its request details. The fields are public final, so Jackson writes them
    // as they are, and the headers map is stored as passed, not copied.
    public static class UrlVisited {
        public final String url;
        public final boolean isRedirect;
        public final boolean isMainFrame;
        public final String method;
        public final Map<String, String> headers;
        public final String postData;

        /**
         * Package-private, so outside code creates entries only through addUrlVisited.
         */
        UrlVisited(String url, boolean isRedirect, boolean isMainFrame, String method, Map<String, String> headers, String postData) {
            this.url = url;
            this.isRedirect = isRedirect;
            this.isMainFrame = isMainFrame;
            this.method = method;
            this.headers = headers;
            this.postData = postData;
        }
    }

    // The lists keep insertion order. The cookie map does too: a repeated URL replaces its value
    // but keeps its first position.
    private final List<UrlVisited> urlsVisited = new ArrayList<>();
    private final Map<String, String> cookies = new LinkedHashMap<>();
    private final List<Server.HttpSource> htmlSources = new ArrayList<>();

    public synchronized void addUrlVisited(String url, boolean isRedirect, boolean isMainFrame, String method, Map<String, String> headers, String postData) {
        urlsVisited.add(new UrlVisited(url, isRedirect, isMainFrame, method, headers, postData));
    }

    @JsonIgnore
    public synchronized List<String> getVisitedUrls() {
        // Builds a new list holding only the URL strings, in the order they were added.
        List<String> urls = new ArrayList<>();
        for (UrlVisited urlVisited : urlsVisited) {
            urls.add(urlVisited.url);
        }
        return urls;
    }

    public synchronized void addCookiesToUrl(String url, String cookiesString) {
        // A later call for the same URL overwrites the earlier cookie string.
        cookies.put(url, cookiesString);
    }

    public synchronized void addHtmlSourcesVisited(List<Server.HttpSource> sources) {
        htmlSources.addAll(sources);
    }

    public synchronized void addHtmlSourcesVisited(Server.HttpSource source) {
        htmlSources.add(source);
    }

    public synchronized List<UrlVisited> getUrlsVisited() {
        // Copies are shallow: callers get a new list or map, but the entries inside are shared.
        return new ArrayList<>(urlsVisited);
    }

    public synchronized Map<String, String> getCookies() {
        return new LinkedHashMap<>(cookies);
    }

    public synchronized List<Server.HttpSource> getHtmlSources() {
        return new ArrayList<>(htmlSources);
    }
}
