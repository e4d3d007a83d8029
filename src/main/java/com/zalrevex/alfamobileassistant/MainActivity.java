/*
 * Main screen of the assistant: each creation or new intent prepares folders, checks permissions,
 * works out whether the Alfa addon launched it, builds the view and starts the web server
 * listener. The lifecycle callbacks share state through static Globals fields, mainly the
 * requested command, the termination flag and the calledByAlfa flags, and they publish their views
 * in static fields so other classes can reach them. The screen is kept hidden during setup and is
 * only shown in onPostResume, unless the command is TERMINATE or CHECK_PERMISSIONS. Pausing, or
 * resuming outside Alfa mode, starts the foreground listener service when none is stored. Menu
 * items turn the debug log and the anti-malware filter on or off and persist each choice in
 * preferences.
 */
package com.zalrevex.alfamobileassistant;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.MenuCompat;

import com.zalrevex.alfamobileassistant.BinaryTools.BinaryTools;
import com.zalrevex.alfamobileassistant.Dialogs.Dialogs;
import com.zalrevex.alfamobileassistant.Filters.AntiMalwareFilter;
import com.zalrevex.alfamobileassistant.Globals.Globals;
import com.zalrevex.alfamobileassistant.Logging.LogcatTools;
import com.zalrevex.alfamobileassistant.Logging.Logger;
import com.zalrevex.alfamobileassistant.Parsing.UserCommand;
import com.zalrevex.alfamobileassistant.Preferences.Preferences;
import com.zalrevex.alfamobileassistant.Services.ServiceTools;
import com.zalrevex.alfamobileassistant.Services.WebserverListenerService;
import com.zalrevex.alfamobileassistant.Tools.AndroidTools;
import com.zalrevex.alfamobileassistant.WebView.WebServerTask;
import com.zalrevex.alfamobileassistant.WebView.WebViewTools;
import com.zalrevex.tools.assistant.tools.Tools;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The static view fields are reassigned on every initializeView call, so they always point at the
 * views of the most recent setup.
 */
public class MainActivity extends AppCompatActivity {
    private static final String LOG_TAG = "AMA.MainActivity" ;
    /**
     * Connection log shown by the log dialog; Collections.synchronizedList makes single calls
     * thread-safe, but iterating it still needs a lock on the list.
     */
    public static List<String> listItems = Collections.synchronizedList(new ArrayList<>());
    private final boolean SPECIAL_TEST_MODEL = false;
    public static CoordinatorLayout mLayout;
    public static ConstraintLayout cLayout;
    public static WebView webview;
    public static ImageView imageView;
    public static ImageView spinnerView;
    public static TextView  textInfo;
    /**
     * Counts denied permission results for this instance only; it starts again at zero whenever
     * the activity is recreated.
     */
    public int totalRejectedGrant = 0;
    public static AppBarLayout appBarLayout;
    public static Toolbar toolbar;
    public static ExtendedFloatingActionButton checkWebServer;
    public static ExtendedFloatingActionButton errorWebServer;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Logger.logDebug(LOG_TAG, "#####INIT STEPS##### onBackPressed");
        // Runs after the default back handling, so leaving the screen with back always goes
        // through the app's quit routine.
        AndroidTools.userQuit(this, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logDebug(LOG_TAG, "#####INIT STEPS##### onDestroy");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AndroidTools.prepareFolders(this);

        // The startup banner and device info are logged once per process, because appIniciada is
        // set just below and is never cleared here.
        if (!Globals.appIniciada) {
            Logger.logInfo(LOG_TAG, "\n" + "#######################################################" + "\n");
            Logger.logInfo(LOG_TAG, "##Alfa Mobile Assistant## Started" );
            Logger.logInfo(LOG_TAG, "##Version: " + AndroidTools.getAppVersion(this));
            Logger.logInfo(LOG_TAG, "##Build time: " + BuildConfig.BUILD_TIME);
            Logger.logInfo(LOG_TAG, "##Device API Level: " + Build.VERSION.SDK_INT);
            Logger.logInfo(LOG_TAG, "##WebView version: " + AndroidTools.getWebviewVersion(this));
            Logger.logInfo(LOG_TAG, "##Device arquitecture: " + BinaryTools.getArchitecture(this) + "\n");
            AndroidTools.displayDeviceInfo(this);
        }

        Globals.appIniciada = true;
        Logger.logDebug(LOG_TAG, "#####INIT STEPS##### onCreate");
        // Records this instance for code that needs the current main activity.
        Globals.lastMainActivity = this;

        // A fresh filter replaces any earlier one on each creation; its blacklist is only loaded
        // later, in onCreateOptionsMenu, when the filter is enabled.
        Globals.antiMalwareFilter = new AntiMalwareFilter();

        // The second argument is true only while the pending command is CHECK_PERMISSIONS; the
        // termination check comes after it so a quit decided during the permission check skips all
        // view setup.
        AndroidTools.checkPermissions(this, Globals.commandRequested.equals(UserCommand.CmdReceived.CHECK_PERMISSIONS));
        if (Globals.AppTerminating) {
            AndroidTools.quit(this);
            return;
        }

        // Reset so the flag reflects only the launching intent; because it is false here, the test
        // below always runs and the OR reduces to the result of isCalledByAlfa.
        Globals.calledByAlfa = false;

        // The app stays hidden while the view is built; it is made visible in onPostResume.
        WebViewTools.setAppVisibility(this, false, false );

        if (!Globals.calledByAlfa) {
            Globals.calledByAlfa = Globals.calledByAlfa || UserCommand.isCalledByAlfa(this, Globals.calledByAlfa, this.getIntent());
        }
        
        initializeView();   //Iniciar la vista

        WebViewTools.setAppVisibility(this, false, false );
    }

    /**
     *      Permission result callback
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[]             permissions,
                                           @NonNull int[] grantResults) {
        
        // Only the first result is checked, and an empty array, as with a cancelled request,
        // counts as denied; in CHECK_PERMISSIONS mode a grant ends the app because its work is
        // done.
        if(grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Logger.logInfo(LOG_TAG, "##PERMISSIONS - PERMISSION GRANTED BY USER: " + requestCode);
            if (Globals.commandRequested == UserCommand.CmdReceived.CHECK_PERMISSIONS)
                AndroidTools.quit(this);
        } else {
            Logger.logError(LOG_TAG, "#PERMISSIONS - PERMISSION DENIED BY USER: " + requestCode, null);

            // Pre-increment means denials 1 and 2 give counts 1 and 2, which are not above 2, so
            // only the third denial in CHECK_PERMISSIONS mode quits.
            if (++this.totalRejectedGrant > 2 && Globals.commandRequested == UserCommand.CmdReceived.CHECK_PERMISSIONS)
                AndroidTools.quit(this);
        }
    }

    /**
     *      Inicia componentes vista principal
     */
    private void initializeView() {

        try {
            // requestWindowFeature must run before setContentView; when this method runs again
            // from onNewIntent the content is already set, so the call throws and the exception is
            // ignored on purpose.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception ex) {
            //No es tan importante que falle esto
        }

        try {
            // Hides the navigation and status bars; failure is only logged, because the app still
            // works with them visible.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception ex) {
            Logger.logError(LOG_TAG, "##Error hiding system buttons and navigation bar", ex);
        }

        AndroidTools.avoidScreenTurnOff(this);
        AndroidTools.turnOnBatterySaverDisabling(this);

        // Each call inflates a new layout, which is why every static view field below is looked up
        // again.
        setContentView(R.layout.activity_main);

        mLayout = findViewById(R.id.my_main_app);
        cLayout = findViewById(R.id.my_constraint_layout);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        imageView = findViewById(R.id.logo);
        imageView.setOnClickListener(new View.OnClickListener() {
            // The tap count lives in this listener, so it is reset whenever the view is rebuilt.
            private int buttonClicks = 0;

            @Override
            public void onClick(View view) {
                this.buttonClicks++;
                // Taps 1 to 3 only refresh the log; tap 4 opens the debug dialog and sets the
                // count back to 0, so the next dialog needs four more taps.
                if (buttonClicks == 4) {     //Para Activar/desactivar Debug
                    this.buttonClicks = 0;
                    Dialogs.showDebugEnableInputDialog(MainActivity.this);
                }
                // Runs on every tap, including the fourth, so today's log is rewritten each time
                // the logo is pressed.
                LogcatTools.createLogcatToday(MainActivity.this);     //Create or update current day log
            }
        });

        spinnerView = findViewById(R.id.spinner);

        textInfo  = findViewById(R.id.info_text);

        appBarLayout = findViewById(R.id.app_bar_layout);

        checkWebServer = findViewById(R.id.checkWebServer);
        checkWebServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebServerTask.checkWebserverOnline(MainActivity.this, true);
            }
        });

        errorWebServer = findViewById(R.id.errorWebServer);
        errorWebServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the errors collected in Globals.callbackErrors under the title "Errores".
                Dialogs.showDialogGeneric(MainActivity.this, "Errores", Globals.callbackErrors);
            }
        });

        // Must come after textInfo is looked up, since the message is written into it.
        loadInitialMessage();

        webview = findViewById(R.id.webview);
        try {
            // Failures are logged and swallowed so the password and server setup below still run.
            WebViewTools.manageWebview(MainActivity.this, webview, null);
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "##Error managing weview", e);
        }

        try {
            // A missing or empty password is normalised to "" and saved, so the preference always
            // exists after this block.
            Preferences.password = Preferences.readPreference(this, "PREF_PWD_KEY", "");
            if (Preferences.password == null || Preferences.password.length() == 0) {
                Preferences.password = "";
                Preferences.savePreference(this, "PREF_PWD_KEY", Preferences.password);
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "##Error processing password", e);
        }

        // Runs at the end of every view setup; onNewIntent calls it again after initializeView, so
        // that path initialises the server twice.
        WebserverListenerService.initializeServer(this);
    }

    /**
     *      Carga mensaje inicial con las IPs donde por defecto arranca el servidor web
     */
    private void loadInitialMessage() {

        // Stays "" if the address lookup throws; the message then lists no address, and since
        // ipCount stays 0 it uses the plural wording.
        String ipList = "";
        try {
            ipList = Tools.joinList("\n\t- ", AndroidTools.getIPAddress(true));
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "##Getting ip list", e);
        }

        int ipCount = 0;
        try {
            //Deja el texto listo para ser mostrado
            if (ipList != null && ipList.length() > 0) {
                // ipCount counts the addresses, one per line, and only chooses the wording of the
                // message.
                ipCount = Tools.countChar(ipList, '\n') + 1;
                // The count of newlines plus one, together with this prefix, assumes the separator
                // sits only between addresses; for example two addresses A and B give "A\n\t- B",
                // so ipCount is 2 and the text becomes "\t- A\n\t- B".
                ipList = "\t- " + ipList;
            }

            // The text is stored in WebViewTools as well as shown, so other code can reuse the
            // same message.
            WebViewTools.textCalledByUser = "No necesita abrir este programa si solo quiere hacer uso del addon Alfa en este dispositivo. Tampoco este programa es obligatorio para usar el addon, es solo una ayuda para algunos canales y servidores\n\n" +
                    "Manténgalo abierto si por el contrario, desea usarlo desde otro dispositivo en su red. En su otro dispositivo necesitará configurar una de las IPs listadas abajo\n" +
                    "NOTA: Puede minimizar este programa si así lo desea pero puede que su economizador de batería lo suspenda y deje de ofrecer servicio en red.\n\n" +
                    "A la escucha en " + (ipCount == 1? "la siguiente dirección" : "las siguientes direcciones") + ":\n\n" + ipList + "\n\n";

            if (textInfo != null)
                textInfo.setText(WebViewTools.textCalledByUser);

            textInfo.invalidate();

        } catch (Exception ex) {
            Logger.logError(LOG_TAG, "##Drawing main text with ip list", ex);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        try {
            super.onNewIntent(intent);
            // Replaces the stored intent so the getIntent calls in onResume and onPostResume read
            // this intent, not the one the activity was first started with.
            setIntent(intent);

            // As in onCreate, the flag is rebuilt from the new intent instead of carrying over
            // from an earlier launch.
            Globals.calledByAlfa = false;

            AndroidTools.checkPermissions(this, Globals.commandRequested.equals(UserCommand.CmdReceived.CHECK_PERMISSIONS));

            Globals.lastMainActivity = this;

            if (Globals.AppTerminating) {
                AndroidTools.quit(this);
                return;
            }

            // The intent's MIME type carries the command name; "(none)" is logged when there is no
            // intent or no type.
            Logger.logDebug(LOG_TAG, "#####INIT STEPS##### onNewIntent - COMMAND: " +(intent != null && intent.getType() != null ? intent.getType() : "(none)" ));

            WebViewTools.setAppVisibility(this, false, false );

            if (!Globals.calledByAlfa && intent != null) {
                Globals.calledByAlfa = Globals.calledByAlfa || UserCommand.isCalledByAlfa(this, Globals.calledByAlfa, intent);
            }

            initializeView();       //Iniciar la vista

            WebViewTools.setAppVisibility(this, false, false );

            WebserverListenerService.initializeServer(this);
        }
        catch(Exception ex){
            Logger.logError(LOG_TAG, "###onNewIntent exception", ex);
        }
    }

    @Override
    protected void onResume() {
        Logger.logDebug(LOG_TAG, "#####INIT STEPS##### onResume - COMMAND: " +(this.getIntent() != null && this.getIntent().getType() != null ? this.getIntent().getType() : "(none)" ));
        super.onResume();
        MyApplication.activityResumed();

        // Permissions are checked again on resume only while a permission check is pending, for
        // example on return from the system permission screen.
        if (Globals.commandRequested.equals(UserCommand.CmdReceived.CHECK_PERMISSIONS)) {
            AndroidTools.checkPermissions(this, Globals.commandRequested.equals(UserCommand.CmdReceived.CHECK_PERMISSIONS));
        }

        // Here the flag can only change from false to true; it is never cleared on resume.
        if (!Globals.calledByAlfa)
            Globals.calledByAlfa = Globals.calledByAlfa || UserCommand.isCalledByAlfa(this, Globals.calledByAlfa, this.getIntent());

        WebViewTools.setAppVisibility(this, false, false );
    }

    @Override
    protected void onPostResume() {
        Logger.logDebug(LOG_TAG, "#####INIT STEPS##### onPostResume - COMMAND: " +(this.getIntent() != null && this.getIntent().getType() != null ? this.getIntent().getType() : "(none)" ));
        super.onPostResume();

        // Neither a terminate request nor a permission check should bring the screen into view.
        if (!Globals.commandRequested.equals(UserCommand.CmdReceived.TERMINATE)  && !Globals.commandRequested.equals(UserCommand.CmdReceived.CHECK_PERMISSIONS)) {
            WebViewTools.setAppVisibility(this, true, false);

            // Uses Globals.appWasCalledByAlfa, a separate flag from calledByAlfa; the service
            // reference is stored so later callbacks do not start a second one.
            if (!Globals.appWasCalledByAlfa) {
                if (WebserverListenerService.webListenerService == null) {
                    WebserverListenerService.webListenerService = ServiceTools.StartFgService(getApplicationContext(), WebserverListenerService.class);
                }
            }
            testWebsiteOnDebug();
        }
    }

    /**
     * Oculta la aplicación y arranca el servicio si no está activo
     */
    @Override
    protected void onPause() {
        Logger.logDebug(LOG_TAG, "#####INIT STEPS##### onPause");
        super.onPause();
        MyApplication.activityPaused();

        //Paramos visibilidad al irse
        if (!Globals.AppTerminating)
            WebViewTools.setAppVisibility(this, false, false );

        // Same start-once rule as onPostResume, so leaving the screen outside Alfa mode still
        // leaves a foreground service listening.
        if (!Globals.appWasCalledByAlfa)
            if (WebserverListenerService.webListenerService == null)
                WebserverListenerService.webListenerService = ServiceTools.StartFgService(getApplicationContext(), WebserverListenerService.class);
    }

    /**
     * Pruebas
     */
    private void testWebsiteOnDebug() {
    }

    /**
     * Opciones de menú
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuItem itemDebugEnabled = menu.findItem(R.id.action_debug_enabled);
        // Preferences are the source of truth: each time the menu is built, Globals is reloaded
        // from them before the check marks are set.
        Globals.debugEnabled = Preferences.readPreference(this, "PREF_DEBUG_LOG_ENABLED", Globals.DEFAULT_VALUE_DEBUG_LOG_ENABLED);
        Logger.logInfo(LOG_TAG, "##Debug log enabled: " + Globals.debugEnabled );
        itemDebugEnabled.setChecked(Globals.debugEnabled);
        MenuItem itemMalware = menu.findItem(R.id.action_malware_filter);
        Globals.useAntiMalwareFilter = Preferences.readPreference(this, "PREF_MALWARE_ENABLED", Globals.DEFAULT_VALUE_ANTIMALWARE_FILTER_ENABLED);
        Logger.logInfo(LOG_TAG, "##AntiMalware filter enabled: " + Globals.useAntiMalwareFilter );
        itemMalware.setChecked(Globals.useAntiMalwareFilter);
        // The blacklist is loaded only when the filter is enabled, keeping it out of memory
        // otherwise.
        if (Globals.useAntiMalwareFilter)
            Globals.antiMalwareFilter.loadMalwareBlackList(this);
        MenuItem itemPopup = menu.findItem(R.id.action_popup_filter);
        // These three filters are always shown as active and are disabled so the user cannot
        // switch them off.
        itemPopup.setChecked(true);
        itemPopup.setEnabled(false);
        MenuItem pushItem = menu.findItem(R.id.action_push_notifications_filter);
        pushItem.setChecked(true);
        pushItem.setEnabled(false);
        MenuItem boostItem = menu.findItem(R.id.action_boost_surfing_filter);
        boostItem.setChecked(true);
        boostItem.setEnabled(false);

        return true;
    }

    /**
     * Selección de opciones de menú
     * @param item Item escogido
     * @return boolean Ok
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // About and exit return at once; every other item falls through to the super call at the
        // end.
        if (id == R.id.action_about) {
            Dialogs.showDialogAbout(MainActivity.this);
            return true;
        }

        if (id == R.id.action_exit) {
            AndroidTools.userQuit(this, false);
            return true;
        }

        if (id == R.id.action_show_log) {
            Dialogs.showLogView(MainActivity.this, listItems, getString(R.string.conections_view));
        }
        else if (id == R.id.action_show_password_manager) {
            Dialogs.ShowPasswordDialog(MainActivity.this, getFragmentManager());
        }
        else if (id ==  R.id.action_debug_enabled) {
            // The new value is the negation of the stored preference, not of the item's check
            // mark; for example a stored false becomes true, is saved, and the item is checked.
            Globals.debugEnabled = !Preferences.readPreference(this, "PREF_DEBUG_LOG_ENABLED", Globals.DEFAULT_VALUE_DEBUG_LOG_ENABLED);
            Logger.logInfo(LOG_TAG, "##Changing manually Log Debug to: " + Globals.debugEnabled);
            Preferences.savePreference(this, "PREF_DEBUG_LOG_ENABLED", Globals.debugEnabled);
            item.setChecked(Globals.debugEnabled);
        }
        else if (id ==  R.id.action_malware_filter) {
            Globals.useAntiMalwareFilter = !Preferences.readPreference(this, "PREF_MALWARE_ENABLED", Globals.DEFAULT_VALUE_ANTIMALWARE_FILTER_ENABLED);
            Logger.logInfo(LOG_TAG, "##Changing manually Malware filter to: " + Globals.useAntiMalwareFilter);
            Preferences.savePreference(this, "PREF_MALWARE_ENABLED", Globals.useAntiMalwareFilter);
            item.setChecked(Globals.useAntiMalwareFilter);
            // The item is disabled while the blacklist loads or unloads and enabled again at the
            // end, which keeps it from being toggled mid-change.
            item.setEnabled(false);

            if (Globals.useAntiMalwareFilter) {
                try {
                    // The toast durations passed here are 1000 for enabling and 5000 for
                    // disabling, giving the warning note more time on screen.
                    AndroidTools.showToast(getApplicationContext(), "Filtro anti-malware activado", 1000);
                    Globals.antiMalwareFilter.loadMalwareBlackList(this);
                } catch (Exception ex2) {
                    Logger.logError(LOG_TAG, "Error loading malware black list: ", ex2);
                }
            } else {
                AndroidTools.showToast(getApplicationContext(), "Filtro anti-malware desactivado\n\nNOTA: Lo mejor suele ser dejarlo activado", 5000);
                Globals.antiMalwareFilter.unloadMalwareBlackList();
            }
            item.setEnabled(true);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Detecta parado, para logs
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Logs whether the screen is on, to tell apart a stop caused by the display turning off.
        Logger.logDebug(LOG_TAG, "OnStop . Screen is " + (AndroidTools.isScreenOn(this) ? "ON" : "OFF"));
    }

    /**
     *      Intenta vaciar y liberar completamente al webview
     */
    public void performHardResetWebView() {
        try {
            Logger.logDebug(LOG_TAG, "##WebView performing Hard Reset...");
            // Children are removed and the view is paused before destroy is called; pauseTimers
            // affects every WebView in the process, not only this one.
            webview.removeAllViews();
            webview.onPause();
            webview.removeAllViews();
            webview.destroyDrawingCache();
            webview.pauseTimers();
            webview.destroy();
            webview = null;
            // The new WebView is built with the application context and assigned to the static
            // field, so code that reads MainActivity.webview gets the replacement, which is then
            // added to the constraint layout.
            webview = new WebView(getApplicationContext());
            cLayout.addView(webview);
            Logger.logDebug(LOG_TAG, "##WebView Hard Reset done");
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "##Error on performHardResetWebView performing a Hard Reset", e);
        }
    }

}
