/*
 * Extracts every entry of a zip archive into a folder with zip4j, applying the password only when
 * the archive reports encryption.
 */
package com.zalrevex.tools.assistant.zip;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class Zip {

    public static void unZip (String compressedPath, String unCompressedPath, String password) throws ZipException {

        ZipFile zipFile = new ZipFile(compressedPath);

        if (zipFile.isEncrypted()) {
            zipFile.setPassword(password.toCharArray());
        }

        zipFile.extractAll( unCompressedPath );

    }

}
