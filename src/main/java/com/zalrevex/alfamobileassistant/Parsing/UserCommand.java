/*
 * Turns the type of the intent that started the app into a CmdReceived command and stores it in
 * Globals.commandRequested.
 */
package com.zalrevex.alfamobileassistant.Parsing;

import android.content.Intent;

import com.zalrevex.alfamobileassistant.Globals.Globals;
import com.zalrevex.alfamobileassistant.Logging.Logger;
import com.zalrevex.alfamobileassistant.MainActivity;
import com.zalrevex.alfamobileassistant.Tools.AndroidTools;

public class UserCommand {

    private static final String LOG_TAG = "AMA.UserCommand";

    public enum CmdReceived { NONE, CHECK_PERMISSIONS, TERMINATE }

    /**
     * The addon starts the app with a type, its command, if any, as the intent's type.
     */
    public static boolean isCalledByAlfa(MainActivity activity, boolean calledByAlfa, Intent intent) {
        // Without an intent type, the caller's own flag comes back unchanged and nothing is
        // recorded.
        if (intent == null || intent.getType() == null) {
            return calledByAlfa;
        }
        Globals.appWasCalledByAlfa = true;
        for (CmdReceived cmd : CmdReceived.values()) {
            // Matching ignores case, so a type of terminate selects TERMINATE.
            if (cmd.name().equalsIgnoreCase(intent.getType())) {
                Logger.logInfo(LOG_TAG, "##COMMAND RECEIVED FROM ALFA: " + cmd);
                Globals.commandRequested = cmd;
                if (cmd == CmdReceived.TERMINATE) {
                    AndroidTools.quit(activity);
                }
                return true;
            }
        }
        // An unknown type is logged, yet the app still counts as started by the addon and true is
        // returned.
        Logger.logError(LOG_TAG, "##Unknown command: " + intent.getType(), null);
        return true;
    }
}
