/*
 * Nests HttpSource, a mutable pair of a URL and its page source that serves as one entry of the
 * collected sources.
 */
package com.zalrevex.tools.assistant.server;

public class Server {

    public static class HttpSource {
        private static final int SOURCE_CHARS_SHOWN = 100;

        private String url;
        private String source;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        @Override
        public String toString() {
            // Only the first 100 characters are printed, followed by "...". A 250-character source
            // shows 100 characters, while a null or short source is printed whole.
            String shown = source != null && source.length() > SOURCE_CHARS_SHOWN ? source.substring(0, SOURCE_CHARS_SHOWN) + "..." : source;
            return "HttpSource{url='" + url + "', source='" + shown + "'}";
        }
    }
}
