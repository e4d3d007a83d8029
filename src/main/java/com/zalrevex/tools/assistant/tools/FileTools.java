/*
 * Creates a directory with any missing parents, ignoring the mkdirs result.
 */
package com.zalrevex.tools.assistant.tools;

import java.io.File;

public class FileTools {

    public static void createFolder(String path) {
        new File(path).mkdirs();
    }
}
