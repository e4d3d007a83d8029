/*
 * Strips a leading "blob:" marker from a URL string and returns any other string, or null, as it
 * was.
 */
package com.zalrevex.tools.assistant.encoding;

public class Blob {

    private static final String BLOB_PREFIX = "blob:";

    public static String removeBlobFromString(String url) {
        return url != null && url.startsWith(BLOB_PREFIX) ? url.substring(BLOB_PREFIX.length()) : url;
    }
}
