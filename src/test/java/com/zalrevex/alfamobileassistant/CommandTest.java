/*
 * Checks how the type of the launch intent is read as an addon command. Any type marks the app as
 * called by the addon, TERMINATE quits, and CHECK_PERMISSIONS requests storage access and quits on
 * the outcome. Further tests cover the cookie stores, clearing the web cache, the WebView hard
 * reset and running direct JavaScript on the page. Every test starts the activity through launch
 * and then reads the app's static fields.
 */
package com.zalrevex.alfamobileassistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import com.zalrevex.alfamobileassistant.Cookies.MCookieManager;
import com.zalrevex.alfamobileassistant.Globals.Globals;
import com.zalrevex.alfamobileassistant.Parsing.UserCommand;
import com.zalrevex.alfamobileassistant.WebView.WebViewTools;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.net.HttpCookie;
import java.net.URI;

public class CommandTest extends AppTestBase {
    /**
     * The two storage permissions in the order the app must request them; assertArrayEquals also
     * compares order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Test
    public void aCommandTypeMarksTheAppCalledByAlfaOnLaunchAndOnNewIntent() {
        // A known type with no action sets both flags, shows the banner and starts no service.
        launch("NONE");
        assertTrue(Globals.calledByAlfa && Globals.appWasCalledByAlfa);
        assertTrue(MainActivity.textInfo.getText().toString().startsWith("Esta ventana fue creada por el addon Alfa"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // The second half resets the statics, starts without a type, then delivers the type
        // through onNewIntent instead.
        freshProcess();
        ActivityController<MainMobileActivity> controller = launch(null);
        assertFalse(Globals.calledByAlfa);
        // Pausing before newIntent and resuming after it follows the order Android uses for an
        // activity already on screen.
        controller.pause().newIntent(new Intent().setType("NONE")).resume();
        idle();
        assertTrue(Globals.calledByAlfa && Globals.appWasCalledByAlfa);
        assertTrue(MainActivity.textInfo.getText().toString().startsWith("Esta ventana fue creada por el addon Alfa"));
    }

    @Test
    public void aTypeThatNamesNoCommandIsStillALaunchByTheAddon() {
        // A type that matches no command still counts as an addon call, but commandRequested stays
        // NONE.
        launch("BORRAR_TODO");
        assertTrue(Globals.calledByAlfa && Globals.appWasCalledByAlfa);
        assertEquals(UserCommand.CmdReceived.NONE, Globals.commandRequested);
        assertTrue(MainActivity.textInfo.getText().toString().startsWith("Esta ventana fue creada por el addon Alfa"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void terminateQuitsWithoutShowingTheScreen() {
        MainActivity activity = launch("TERMINATE").get();
        // Quitting requires both finishing and the process kill, and the app bar stays hidden
        // because the screen is never shown.
        assertTrue(activity.isFinishing() && Globals.AppTerminating);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(View.GONE, MainActivity.appBarLayout.getVisibility());
    }

    @Test
    public void checkPermissionsAsksAndQuitsOnAGrantOrTheThirdDenial() {
        MainActivity activity = launch("CHECK_PERMISSIONS").get();
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(activity.isFinishing());
        // A grant for request code 1 ends the activity at once.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());

        freshProcess();
        activity = launch("CHECK_PERMISSIONS").get();
        // The request from onResume, while the one from onCreate is pending, comes back empty: a denial.
        while (!activity.isFinishing()) {
            activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED});
        }
        assertEquals(3, activity.totalRejectedGrant);

        freshProcess();
        // With the permissions granted in advance, no request is made and the activity still
        // finishes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity = launch("CHECK_PERMISSIONS").get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cookiesFromBothStoresAndSchemesThenCleared() throws Exception {
        MainActivity activity = launch(null).get();
        MCookieManager.getAllcookiesInFactNeverGetAnything();
        // One cookie goes straight into the java.net store under http, and another goes through
        // setCookie under https for the same host.
        MCookieManager.mCookieManager.getCookieStore().add(new URI("http://tienda.test/"), new HttpCookie("a", "1"));
        MCookieManager.setCookie(activity, "https://tienda.test/", "b=2");
        // Reading by the http URL returns cookies from both stores and both schemes as name=value
        // pairs, each ended by a semicolon.
        assertEquals("a=1;b=2;b=2;", MCookieManager.getCookiesByURL("http://tienda.test/"));
        MCookieManager.clearCookies(activity);
        // After clearCookies, the cookie placed directly in the java.net store is still expected.
        assertEquals("a=1;", MCookieManager.getCookiesByURL("https://tienda.test/"));
    }

    @Test
    public void webCacheIsEmptiedAndHardResetGivesAFreshWebView() throws Exception {
        MainActivity activity = launch(null).get();
        File cached = new File(activity.getCacheDir(), "vieja.html");
        cached.createNewFile();
        // The file is made a minute old before the clear; afterwards the cache folder must still
        // exist but be empty.
        cached.setLastModified(cached.lastModified() - 60000);
        MCookieManager.clearWebCache(activity, MainActivity.webview);
        assertTrue(activity.getCacheDir().isDirectory());
        assertEquals(0, activity.getCacheDir().list().length);

        WebView old = MainActivity.webview;
        // A hard reset must build a new WebView and attach it to cLayout.
        activity.performHardResetWebView();
        assertNotSame(old, MainActivity.webview);
        assertSame(MainActivity.cLayout, MainActivity.webview.getParent());
    }

    @Test
    public void directCodeRunsOnThePageAndItsFinishUrlClearsTheFlag() {
        MainActivity activity = launch(null).get();
        WebViewTools.launchDirectCodeJavascript(activity, MainActivity.webview, "window.hecho = 6 * 7;");
        // The direct-code flag must already be clear when the call returns.
        assertFalse(Globals.receivingDirectJsCode);
        String[] result = new String[1];
        // The result is read straight after the call, so the callback must run before
        // evaluateJavascript returns; 6 * 7 gives "42".
        MainActivity.webview.evaluateJavascript("window.hecho", value -> result[0] = value);
        assertEquals("42", result[0]);
    }
}
