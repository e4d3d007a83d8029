package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zalrevex.alfamobileassistant.Globals.Globals;
import com.zalrevex.alfamobileassistant.MainActivity;
import com.zalrevex.alfamobileassistant.MainMobileActivity;
import com.zalrevex.alfamobileassistant.MainTVActivity;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does the Android host's part. Launches the real launcher activity (-Dapp.launcher=
 * mobile|tv, optionally with -Dapp.command as the launch intent's type, as the addon does) under
 * Robolectric through its real lifecycle, prints the main screen's title and text (again whenever
 * they change) and the web server's port, and keeps the main looper turning so the web server's work
 * runs, until the activity finishes or -Dapp.seconds pass. -Dapp.port picks the port.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Globals.webServerPort = Integer.getInteger("app.port", Globals.DEFAULT_WEB_SERVER_PORT);
        Class<? extends MainActivity> launcher = "tv".equals(System.getProperty("app.launcher")) ? MainTVActivity.class : MainMobileActivity.class;
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.zalrevex.alfamobileassistant", launcher.getName())
                .setType(System.getProperty("app.command"));
        ActivityController<? extends MainActivity> controller = Robolectric.buildActivity(launcher, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        String screen = screen(controller.get());
        System.out.println(screen);
        System.out.println("== Servidor web en el puerto " + Globals.webServerPort);
        long end = new Date().getTime() + 1000L * Integer.getInteger("app.seconds", 600);
        while (!controller.get().isFinishing() && new Date().getTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = screen(controller.get());
            if (!now.equals(screen)) { // the screen changed: a browse began or ended
                System.out.println(screen = now);
            }
            Thread.sleep(10);
        }
        System.out.println("== Fin" + (controller.get().isFinishing() ? ": la actividad terminó" : ": tiempo agotado"));
    }

    /** The launcher, the app bar's title and the main text, where each is shown. */
    private static String screen(MainActivity activity) {
        return "== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (terminado)" : "")
                + (activity.getSupportActionBar() == null || !activity.getSupportActionBar().isShowing() ? "" : ": " + activity.getSupportActionBar().getTitle())
                + "\n" + (MainActivity.textInfo == null || !MainActivity.textInfo.isShown() ? "" : MainActivity.textInfo.getText());
    }
}
