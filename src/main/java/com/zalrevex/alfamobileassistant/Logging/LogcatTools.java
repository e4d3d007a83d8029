/*
 * Dumps the logcat buffer into a file named after today's date in AndroidTools.LOGS_FOLDER, so
 * each day keeps one file that later dumps that day overwrite.
 */
package com.zalrevex.alfamobileassistant.Logging;

import com.zalrevex.alfamobileassistant.MainActivity;
import com.zalrevex.alfamobileassistant.Tools.AndroidTools;
import com.zalrevex.alfamobileassistant.Tools.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogcatTools {

    private static final String LOG_TAG = "AMA.LogcatTools";

    public static void createLogcatToday(MainActivity activity) {
        // LOGS_FOLDER comes from AndroidTools.prepareFolders, which must run first; Locale.US
        // keeps the yyyy-MM-dd name in ASCII digits.
        File logFile = new File(AndroidTools.LOGS_FOLDER, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".log");
        try {
            Process process = new ProcessBuilder("logcat", "-d").redirectErrorStream(true).start();
            // The output is read to its end before waitFor, so the process never blocks on a full
            // pipe.
            byte[] log = IOUtils.readFully(process.getInputStream());
            process.waitFor();
            try (FileOutputStream out = new FileOutputStream(logFile, false)) {
                out.write(log);
            }
            Logger.logInfo(LOG_TAG, "##Logcat saved at: " + logFile.getAbsolutePath());
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "##Error saving logcat at: " + logFile.getAbsolutePath(), e);
        }
    }
}
