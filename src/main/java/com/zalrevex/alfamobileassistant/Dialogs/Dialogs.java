/*
 * Static helpers that build and show the app's dialogs: message boxes for page source, app
 * information and generic text, a password dialog filled from a stored preference, a list viewer
 * for log lines, and a token prompt that toggles debug logging. The token prompt writes the shared
 * Globals.debugLogFromLogoClick flag and recolors MainActivity's static app bar and toolbar
 * through setAppBarLayoutColor to show the current state. The show methods build an AlertDialog
 * from the given Activity and display it immediately, so callers need the UI thread and a live
 * activity.
 */
package com.zalrevex.alfamobileassistant.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalrevex.alfamobileassistant.BuildConfig;
import com.zalrevex.alfamobileassistant.Filters.AntiMalwareFilter;
import com.zalrevex.alfamobileassistant.Fragments.PasswordDialogFragment;
import com.zalrevex.alfamobileassistant.Globals.Globals;
import com.zalrevex.alfamobileassistant.Logging.Logger;
import com.zalrevex.alfamobileassistant.MainActivity;
import com.zalrevex.alfamobileassistant.Preferences.Preferences;
import com.zalrevex.alfamobileassistant.R;
import com.zalrevex.alfamobileassistant.Tools.AndroidTools;

import java.util.ArrayList;
import java.util.List;

public class Dialogs {
    // Internal
    private static final String LOG_TAG = "AMA.Dialogs";
    /**
     * Fragment tag under which ShowPasswordDialog adds the password fragment, so the fragment
     * manager can find it again.
     */
    protected static final String DIALOG_PASSWORD_TAG = "DIALOG_PASSWORD_TAG";
    // For debug
    private final static String TOKEN_CODE_FOR_ENABLE_DEBUG  = "!enable.debug!";
    /**
     * Together with the enable token above, compared after trimming and ignoring case in
     * showDebugEnableInputDialog.
     */
    private final static String TOKEN_CODE_FOR_DISABLE_DEBUG = "!disable.debug!";
    /**
     * Last text entered in the token prompt; written only by its OK handler and kept after the
     * dialog closes.
     */
    public static String responseShowInputDialog; // return v by input box

    // Dialog to display source
    public static void showDialogSource(Activity activity, String source) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Source");
        // There are no buttons, so the dialog is closed with back or an outside tap.
        builder.setMessage(source);
        AlertDialog aDialog = builder.create();
        aDialog.show();
    }

    // Dialog to display about information
    public static void showDialogAbout(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Alfa Mobile Assistant");

        // The WebView package info may be null, in which case a placeholder label is shown instead
        // of a version and update date.
        PackageInfo wv = AndroidTools.getWebViewComponentInfo(activity);
        String wvname = "(desconocido)";
        if (wv != null)
            wvname = wv.versionName + " Actualizado: " + AndroidTools.getStrDate(wv.lastUpdateTime);


        // The message is assembled when the dialog opens, so the rule count reflects whatever
        // AntiMalwareFilter has loaded at that moment.
        builder.setMessage("Versión: " + AndroidTools.getAppVersion(activity)+
                "\nCompilación: " + AndroidTools.formatDDMMYYYY(BuildConfig.BUILD_TIME) +
                "\nWebView: " + wvname +
                "\nAuthor: Dev del grupo del Addon 'Alfa' para 'Kodi'" +
                "\nCopyright: Queda totalmente prohibido:" +
                "\n - Aplicar ingeniería inversa para obtener el código fuente." +
                "\n - Espiar sus comunicaciones de red." +
                "\n - Usar si no es para el uso exclusivo del addon 'Alfa'." +
                "\nTotal de reglas anti-malware cargadas: " + AndroidTools.formatNumber(AntiMalwareFilter.totalMalwareRules) +
                "\n" +
                "\nAgradecimientos:" +
                "\n - A 'Jane Doe' por su lista anti-minado que desarrolló para su extensión 'MineBlocker'" +
                "\n - A 'user01 (John)' por su lista anti-minado 'Blocking Web Browser Bitcoin Mining'" +
                "\n - A 'user02 (Alex)' por sus listas anti-malware" +
                "\n");
        AlertDialog aDialog = builder.create();
        aDialog.show();
    }

    // Dialog to display anything
    public static void showDialogGeneric(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The suffix is added only for a non-empty title: "Logs" gives "Alfa Mobile Assistant -
        // Logs", while null or "" gives the bare app name.
        builder.setTitle("Alfa Mobile Assistant" + (title != null && title.length() > 0 ? " - " + title : ""));
        builder.setMessage(message);
        AlertDialog aDialog = builder.create();
        aDialog.show();
    }

    // Dialog to display Password
    public static Dialog createDialogPassword(Activity activity) {
        // Returns the dialog without showing it, so the caller must show it.
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_password);
        dialog.setTitle(R.string.dialog_password_title);

        // Set proprietary Password
        TextView textView = dialog.findViewById(R.id.textview_password);
        // The stored PREF_PWD_KEY value is displayed, or an empty text if none was saved.
        String pwd = Preferences.readPreference(activity, "PREF_PWD_KEY", "");
        textView.setText(pwd);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    public static void ShowPasswordDialog(MainActivity activity, FragmentManager fm){
        // Delegates to PasswordDialogFragment and shows it in the given fragment manager under
        // DIALOG_PASSWORD_TAG.
        final PasswordDialogFragment newFragment = PasswordDialogFragment.newInstance(activity);
        newFragment.show(fm, DIALOG_PASSWORD_TAG);
    }


    // Show log
    public static void showLogView(final Activity activity, final List<String> logList, final String title) {
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);

        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle(title);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice);
        // A copy of logList is added, so later changes to the caller's list do not alter the open
        // dialog. A null logList throws here.
        arrayAdapter.addAll(new ArrayList<String>(logList));

        builderSingle.setNegativeButton(activity.getString(R.string.close_view), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Tapping an entry shows it in full
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position in the adapter, so the full entry is opened
                // in a second dialog with the same title.
                final String strName = arrayAdapter.getItem(which);
                AlertDialog.Builder builderInner = new AlertDialog.Builder(activity);
                builderInner.setMessage(strName);
                builderInner.setTitle(title);
                builderInner.setPositiveButton(activity.getString(R.string.close_view), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builderInner.show();
            }
        });
        builderSingle.show();
    }

    // Display an activation token input box to enable/disable debug log on clickable logo view from menu bar layout
    public static void showDebugEnableInputDialog(final MainActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Introduce token");
        // Set up the input
        final EditText input = new EditText(activity);
        // Specify the type of input expected
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saved before the checks, so the field holds the raw text even when the token is
                // not recognised.
                responseShowInputDialog = input.getText().toString();
                // Input is trimmed and compared ignoring case. An unrecognised token leaves the
                // flag unchanged and only shows a toast.
                if (responseShowInputDialog.trim().equalsIgnoreCase(TOKEN_CODE_FOR_ENABLE_DEBUG)) {
                    Globals.debugLogFromLogoClick = true;
                    // The accent color marks debug logging as on.
                    setAppBarLayoutColor(activity,Globals.debugLogFromLogoClick);
                    AndroidTools.showToast(activity, "ACCEPTADO TOKEN " + responseShowInputDialog, 1000);
                } else if (responseShowInputDialog.trim().equalsIgnoreCase(TOKEN_CODE_FOR_DISABLE_DEBUG)) {
                    Globals.debugLogFromLogoClick = false;
                    // Back to the primary color, marking debug logging as off.
                    setAppBarLayoutColor(activity,Globals.debugLogFromLogoClick);
                    AndroidTools.showToast(activity, "ACCEPTADO TOKEN " + responseShowInputDialog, 1000);
                } else {
                    AndroidTools.showToast(activity, "Token desconocido", 1000);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel reapplies the color for the current flag without changing it.
                setAppBarLayoutColor(activity,Globals.debugLogFromLogoClick);
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Colors MainActivity's static app bar and toolbar with the accent color when enableAccent is
     * true, otherwise with the primary color. Each view is handled in its own try, so a missing
     * app bar does not stop the toolbar update.
     */
    public static void setAppBarLayoutColor(final MainActivity activity, boolean enableAccent) {
        try {
            int color = activity.getResources().getColor(R.color.colorPrimary);
            if (enableAccent)
                color = activity.getResources().getColor(R.color.colorAccent);
            MainActivity.appBarLayout.setBackgroundColor(color);
            // invalidate asks for a redraw so the new background appears without waiting for
            // another layout pass.
            MainActivity.appBarLayout.invalidate();
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "##Error setting appBarLayout background color", e);
        }
        try {
            int color = activity.getResources().getColor(R.color.colorPrimary);
            if (enableAccent)
                color = activity.getResources().getColor(R.color.colorAccent);
            MainActivity.toolbar.setBackgroundColor(color);
            MainActivity.toolbar.invalidate();
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "##Error setting toolbar background color", e);
        }
    }

}
