/*
 * Reads a stream to its end into a byte array, closing the stream even when reading fails.
 */
package com.zalrevex.alfamobileassistant.Tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

    public static byte[] readFully(InputStream inputStream) throws IOException {
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // read may return fewer bytes than the buffer holds, so only those bytes are
                // copied.
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
