/*
 * Plain JUnit tests of the shared helper library, run without Android. They cover the JSON readers
 * in Tools for header maps and name lists, including a hand-written fallback for input the JSON
 * libraries reject. They also cover small string and map helpers, Blob, file reading, and
 * Zip.unZip on plain and password-protected archives built with zip4j. TemporaryFolder gives each
 * test its own files, which JUnit deletes afterwards.
 */
package com.zalrevex.tools.assistant;

import static org.junit.Assert.*;

import com.zalrevex.tools.assistant.encoding.Blob;
import com.zalrevex.tools.assistant.tools.Tools;
import com.zalrevex.tools.assistant.zip.Zip;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class LibraryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void jsonMapReadsHeadersByGsonAndByHandWhenGsonRejectsThem() throws Exception {
        // A valid Name/Value list with an extra Description key is read through Gson, and the
        // extra key is ignored.
        assertEquals(Map.of("X-A", "1", "Accept", "*/*"),
                Tools.getJsonMap("t", "[{\"Name\":\"X-A\",\"Value\":\"1\",\"Description\":\"\"},{\"Name\":\"Accept\",\"Value\":\"*/*\"}]"));
        // Not a list: Gson and Jackson reject it, the hand-rolled splitter reads it.
        assertEquals(Map.of("X-B", "2", "X-C", "3"), Tools.getJsonMap("t", "{\"Name\": \"X-B\" , \"Value\": \"2\", \"Description\": \"\"}, {\"Name\": \"X-C\", \"Value\": \"3\"}"));
        // Gson reads no names from lower-case keys; the splitter starts again from nothing.
        assertEquals(Map.of("X-D", "4"), Tools.getJsonMap("t", "[{\"name\":\"X-D\",\"value\":\"4\"}]"));
    }

    @Test
    public void jsonMapGivesNothingForAnEmptyListOrAHeaderWithNoName() throws Exception {
        // An empty list gives an empty map.
        assertTrue(Tools.getJsonMap("t", "[]").isEmpty());
        // A single header named null, padded with spaces, empties the whole result, not just that
        // entry.
        assertTrue(Tools.getJsonMap("t", "[{\"Name\":\"X-A\",\"Value\":\"1\"},{\"Name\":\" null \",\"Value\":\"2\"}]").isEmpty());
    }

    @Test
    public void jsonArrayReadsNamesByGsonAndByHand() throws Exception {
        // A proper array is read by the library, one missing its closing bracket is read by hand
        // with spaces trimmed, and empty input gives an empty list.
        assertEquals(Arrays.asList("Referer", "Origin"), Tools.getJsonArray("t", "[\"Referer\", \"Origin\"]"));
        assertEquals(Arrays.asList("Referer", "Origin"), Tools.getJsonArray("t", "[\"Referer\" , \"Origin\""));
        assertEquals(Collections.emptyList(), Tools.getJsonArray("t", ""));
    }

    @Test
    public void stringHelpers() throws Exception {
        // getStringFromMap returns an empty string for null and pretty-printed JSON otherwise,
        // with spaces around the colon.
        assertEquals("", Tools.getStringFromMap(null));
        assertTrue(Tools.getStringFromMap(Map.of("a", "1")).matches("(?s)\\{\\s*\"a\" : \"1\"\\s*}"));
        assertEquals("a, b", Tools.joinList(", ", Arrays.asList("a", "b")));
        assertEquals("", Tools.joinList(", ", Collections.<String>emptyList()));
        // isStringEquals treats two nulls as equal, while isMapEquals is false against null.
        assertTrue(Tools.isStringEquals(null, null));
        assertFalse(Tools.isStringEquals(null, "a"));
        assertTrue(Tools.isMapEquals(Map.of("a", "1"), Map.of("a", "1")));
        assertFalse(Tools.isMapEquals(Map.of("a", "1"), null));
        // countChar finds 2 semicolons in "a=1;b=2;" and returns 0 for null.
        assertEquals(2, Tools.countChar("a=1;b=2;", ';'));
        assertEquals(0, Tools.countChar(null, ';'));
        // Blob strips the marker and returns null unchanged.
        assertEquals("https://host/x", Blob.removeBlobFromString("blob:https://host/x"));
        assertNull(Blob.removeBlobFromString(null));
        File file = tmp.newFile("lines.txt");
        Files.write(file.toPath(), "uno\ndos".getBytes());
        // readFile ends every line with the system separator, including a last line that had no
        // newline.
        assertEquals("uno" + System.lineSeparator() + "dos" + System.lineSeparator(), Tools.readFile(file.getPath()));
    }

    @Test
    public void unZipExtractsPlainAndPasswordProtectedArchives() throws Exception {
        File content = tmp.newFile("data.txt");
        Files.write(content.toPath(), "datos".getBytes());
        new ZipFile(tmp.getRoot() + "/plain.zip").addFile(content);
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        // AES encryption with a password builds the second archive from the same file.
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        new ZipFile(tmp.getRoot() + "/secret.zip", "clave".toCharArray()).addFile(content, parameters);

        // A null password opens the plain archive and the right password opens the encrypted one;
        // both yield the original text.
        Zip.unZip(tmp.getRoot() + "/plain.zip", tmp.getRoot() + "/out1", null);
        Zip.unZip(tmp.getRoot() + "/secret.zip", tmp.getRoot() + "/out2", "clave");
        assertEquals("datos", Files.readString(new File(tmp.getRoot(), "out1/data.txt").toPath()));
        assertEquals("datos", Files.readString(new File(tmp.getRoot(), "out2/data.txt").toPath()));
        // A wrong password must throw ZipException.
        assertThrows(ZipException.class, () -> Zip.unZip(tmp.getRoot() + "/secret.zip", tmp.getRoot() + "/out3", "mala"));
    }
}
