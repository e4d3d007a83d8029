/*
 * Drives the options menu and the logo of the launched activity, then checks the dialogs, toasts,
 * stored preferences and log output that follow. Menu items are clicked through the activity
 * shadow, and dialogs are read back as ShadowDialog's latest one. Covered are the about text,
 * exiting by menu or back, the connections log, the password dialog, the debug-log and
 * anti-malware toggles, host matching by the filter, and logo taps that write the day log and open
 * the token prompt.
 */
package com.zalrevex.alfamobileassistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalrevex.alfamobileassistant.Filters.AntiMalwareFilter;
import com.zalrevex.alfamobileassistant.Globals.Globals;
import com.zalrevex.alfamobileassistant.Logging.Logger;
import com.zalrevex.alfamobileassistant.Preferences.Preferences;
import com.zalrevex.alfamobileassistant.Services.WebserverListenerService;
import com.zalrevex.alfamobileassistant.Tools.AndroidTools;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ConnectException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MenuTest extends AppTestBase {

    /**
     * Reads the standard android.R.id.message view, where the dialog shows its message text.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aboutShowsVersionBuildDateWebViewAndRuleCount() {
        MainActivity activity = launch(null).get();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        String about = message(ShadowDialog.getLatestDialog());
        // A positive rule count shows the shipped list was loaded at start.
        assertTrue(AntiMalwareFilter.totalMalwareRules > 0);
        // The build date is formatted from BuildConfig.BUILD_TIME as dd/MM/yyyy, and the WebView
        // version is expected to read as unknown under test.
        assertTrue(about, about.startsWith("Versión: 1.0.0 (1)\nCompilación: " + new SimpleDateFormat("dd/MM/yyyy").format(new Date(BuildConfig.BUILD_TIME))
                + "\nWebView: (desconocido)\n"));
        assertTrue(about.contains("\nTotal de reglas anti-malware cargadas: " + AntiMalwareFilter.totalMalwareRules + "\n"));
    }

    @Test
    public void exitAndBackStopServerServiceAndActivity() throws Exception {
        // Runs the same checks twice with a fresh start each time: first through the exit menu
        // item, then through back.
        for (boolean back : new boolean[] {false, true}) {
            freshProcess();
            MainActivity activity = launch(null).get();
            // The address is taken before quitting so the later request targets the same port, and
            // the first GET proves the server was up.
            String server = server();
            get(server);
            if (back) activity.onBackPressed();
            else shadowOf(activity).clickMenuItem(R.id.action_exit);
            assertTrue(activity.isFinishing());
            // The service that was stopped must be the web server listener.
            assertEquals(WebserverListenerService.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
            // With the server closed, a new connection is refused.
            assertThrows(ConnectException.class, () -> get(server));
        }
    }

    @Test
    public void connectionsLogListsEachRequestAndShowsARowWhole() {
        MainActivity activity = launch(null).get();
        // Two rows are added straight to the static list the log dialog shows.
        MainActivity.listItems.add("17/12/2026 10:00:00 10.0.0.2 http://uno/");
        MainActivity.listItems.add("17/12/2026 10:00:01 10.0.0.3 http://dos/");
        shadowOf(activity).clickMenuItem(R.id.action_show_log);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The dialog list shows one entry per row.
        assertEquals(2, list.getAdapter().getCount());
        // Clicking position 1 opens the second row, whole, in a dialog of its own.
        list.performItemClick(null, 1, 1);
        assertEquals("17/12/2026 10:00:01 10.0.0.3 http://dos/", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void passwordDialogShowsTheStoredPassword() {
        // The password is stored under PREF_PWD_KEY before launch, so the dialog has it to show.
        Preferences.savePreference(RuntimeEnvironment.getApplication(), "PREF_PWD_KEY", "clave-123");
        MainActivity activity = launch(null).get();
        shadowOf(activity).clickMenuItem(R.id.action_show_password_manager);
        // idle lets posted work run before the dialog is read.
        idle();
        assertEquals("clave-123", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textview_password)).getText().toString());
    }

    @Test
    public void debugToggleStoresTheSettingAndGatesDebugLog() {
        MainActivity activity = launch(null).get();
        // Three debug lines are written, before, during and after enabling; only the middle one
        // may reach the log.
        Logger.logDebug("AMA.Test", "antes");
        shadowOf(activity).clickMenuItem(R.id.action_debug_enabled);
        // The default passed is the opposite of the expected value, so the assertion fails if
        // nothing was stored; the next read works the same way.
        assertTrue(Preferences.readPreference(activity, "PREF_DEBUG_LOG_ENABLED", false));
        Logger.logDebug("AMA.Test", "durante");
        shadowOf(activity).clickMenuItem(R.id.action_debug_enabled);
        assertFalse(Preferences.readPreference(activity, "PREF_DEBUG_LOG_ENABLED", true));
        Logger.logDebug("AMA.Test", "después");
        // Exactly one entry for the tag proves the lines written while disabled were dropped.
        assertEquals(1, ShadowLog.getLogsForTag("AMA.Test").size());
        assertEquals("durante", ShadowLog.getLogsForTag("AMA.Test").get(0).msg);
    }

    @Test
    public void malwareToggleUnloadsAndReloadsTheShippedList() {
        MainActivity activity = launch(null).get();
        // The count is kept so it can be compared after re-enabling.
        int rules = AntiMalwareFilter.totalMalwareRules;
        assertTrue(Globals.antiMalwareFilter.isMalware("http://coinhive.com/lib.js"));
        shadowOf(activity).clickMenuItem(R.id.action_malware_filter);
        assertFalse(Preferences.readPreference(activity, "PREF_MALWARE_ENABLED", true));
        // Disabling empties the rules, so the listed host no longer matches and a toast reports
        // it.
        assertEquals(0, AntiMalwareFilter.totalMalwareRules);
        assertFalse(Globals.antiMalwareFilter.isMalware("http://coinhive.com/lib.js"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Filtro anti-malware desactivado"));
        shadowOf(activity).clickMenuItem(R.id.action_malware_filter);
        // Re-enabling reloads the shipped list, restoring the same count.
        assertEquals(rules, AntiMalwareFilter.totalMalwareRules);
        assertEquals("Filtro anti-malware activado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void malwareFilterMatchesListedHostsAndTheirSubdomainsOnly() {
        launch(null);
        // The listed host matches, and its subdomains match too, even with a port and a path.
        assertTrue(Globals.antiMalwareFilter.isMalware("https://coinhive.com/"));
        assertTrue(Globals.antiMalwareFilter.isMalware("http://ws1.coinhive.com:8080/proxy"));
        // A host that only ends with the same letters must not match. Neither may a domain whose
        // leading labels spell out the listed host.
        assertFalse(Globals.antiMalwareFilter.isMalware("http://notcoinhive.com/"));
        assertFalse(Globals.antiMalwareFilter.isMalware("http://coinhive.com.example.org/"));
    }

    @Test
    public void logoTapsWriteTheDayLogAndTheFourthOpensTheDebugToken() throws Exception {
        MainActivity activity = launch(null).get();
        // The day log is named after today's date as yyyy-MM-dd plus .log, inside
        // AndroidTools.LOGS_FOLDER.
        File dayLog = new File(AndroidTools.LOGS_FOLDER, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
        // One tap writes the log file, which must contain the main activity's tag.
        MainActivity.imageView.performClick();
        assertTrue(new String(Files.readAllBytes(dayLog.toPath())).contains("AMA.MainActivity"));
        // The tokens are a padded mixed-case enable, a lower-case disable and an unknown word, so
        // matching must ignore case and surrounding spaces.
        String[] tokens = {" !ENABLE.debug! ", "!disable.debug!", "otro"};
        for (int i = 0; i < tokens.length; i++) {
            // The fourth tap opens the prompt. The first round needs 3 more after the earlier tap
            // (1 + 3 = 4), and later rounds need 4 each.
            for (int tap = 0; tap < (i == 0 ? 3 : 4); tap++) MainActivity.imageView.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(tokens[i]);
            // The positive button submits the token, and idle runs what it posts.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            if (i == 0) {
                // Enabling sets the flag, turns the app bar to the accent colour and lets debug
                // lines through, though the debug preference was never switched on in this test.
                assertTrue(Globals.debugLogFromLogoClick);
                assertEquals(activity.getResources().getColor(R.color.colorAccent), ((ColorDrawable) MainActivity.appBarLayout.getBackground()).getColor());
                Logger.logDebug("AMA.Token", "visible");
                assertEquals(1, ShadowLog.getLogsForTag("AMA.Token").size());
            } else if (i == 1) {
                // Disabling clears the flag and restores the primary colour.
                assertFalse(Globals.debugLogFromLogoClick);
                assertEquals(activity.getResources().getColor(R.color.colorPrimary), ((ColorDrawable) MainActivity.appBarLayout.getBackground()).getColor());
            } else {
                // An unknown word only shows a toast.
                assertEquals("Token desconocido", ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
