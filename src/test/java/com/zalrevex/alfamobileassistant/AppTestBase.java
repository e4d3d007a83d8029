/*
 * Base for the app's Robolectric tests. Before each test it sets the static globals back to what a
 * new process starts with, and after each test it stops the web server so none outlives the test.
 * Tests start the launcher activity through launch, passing the command as the intent type. They
 * then query the embedded server with get at the address from server(). Main-looper work is
 * flushed explicitly with idle.
 */
package com.zalrevex.alfamobileassistant;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zalrevex.alfamobileassistant.Globals.Globals;
import com.zalrevex.alfamobileassistant.Parsing.UserCommand;
import com.zalrevex.alfamobileassistant.Services.WebserverListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Launches the app as Android does, with the process-wide state of a fresh start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void freshProcess() {
        // Statics survive between tests in one JVM, so each is reset to its start value. Tests
        // also call this part-way through to simulate a second fresh start.
        Globals.AppTerminating = false;
        Globals.calledByAlfa = false;
        Globals.appWasCalledByAlfa = false;
        Globals.debugLogFromLogoClick = false;
        Globals.commandRequested = UserCommand.CmdReceived.NONE;
        Globals.callbackErrors = "";
        Globals.webServerPort = 0;
        WebserverListenerService.webListenerService = null;
        MainActivity.listItems.clear();
    }

    @After
    public void stopServer() {
        // @After runs even when the test failed, so a server the app started never carries over
        // into the next test.
        WebserverListenerService.stopServer();
    }

    protected static ActivityController<MainMobileActivity> launch(String commandType) {
        // The intent type carries the command name, such as "TERMINATE". A null type gives a plain
        // launch, which CommandTest expects not to mark the app as called by the addon.
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.zalrevex.alfamobileassistant", MainMobileActivity.class.getName()).setType(commandType);
        ActivityController<MainMobileActivity> controller = Robolectric.buildActivity(MainMobileActivity.class, intent).setup();
        // setup() runs create, start and resume; idle then drains the tasks those steps posted, so
        // callers see a finished start.
        idle();
        return controller;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** GETs a url on a background thread while the main looper turns, as the running app does. */
    protected static String get(String url) throws Exception {
        // One-element arrays let the lambda hand back either the answer or the failure.
        final String[] answer = new String[1];
        final Exception[] error = new Exception[1];
        Thread thread = new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // HttpURLConnection throws from getInputStream on a status of 400 or more, so
                // error bodies are read from the error stream.
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                // The result is the status code, a space and the body, for example "200 Servidor
                // web activo".
                answer[0] = connection.getResponseCode() + " " + out;
            } catch (Exception e) {
                error[0] = e;
            }
        });
        thread.start();
        // The request runs off the main thread while this loop drains the main looper every 5 ms.
        // Any answer the server waits on from main-thread work would otherwise never arrive.
        while (thread.isAlive()) {
            idle();
            Thread.sleep(5);
        }
        // Rethrown so callers can assert on failures, such as a ConnectException once the server
        // is down.
        if (error[0] != null) throw error[0];
        return answer[0];
    }

    protected static String server() {
        // The port is read at call time, so this must come after launch; freshProcess sets it to
        // 0.
        return "http://127.0.0.1:" + Globals.webServerPort + "/";
    }
}
