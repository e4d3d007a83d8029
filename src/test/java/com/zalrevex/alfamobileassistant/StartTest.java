/*
 * Starts each launcher activity, mobile and TV, without an intent type and runs the same checks on
 * both. The action bar and app bar must be visible and the listening text must list every local
 * address. The embedded web server must answer a GET, and the listener service must have been
 * started.
 */
package com.zalrevex.alfamobileassistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.zalrevex.alfamobileassistant.Services.WebserverListenerService;
import com.zalrevex.alfamobileassistant.Tools.AndroidTools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

    @Test
    public void mobileLauncherStarts() throws Exception {
        checkStart(Robolectric.buildActivity(MainMobileActivity.class).setup().get());
    }

    @Test
    public void tvLauncherStarts() throws Exception {
        checkStart(Robolectric.buildActivity(MainTVActivity.class).setup().get());
    }

    private void checkStart(MainActivity activity) throws Exception {
        // setup() is called directly rather than through launch, so posted start work is drained
        // here first.
        idle();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, MainActivity.appBarLayout.getVisibility());
        String text = MainActivity.textInfo.getText().toString();
        assertTrue(text.contains("A la escucha en"));
        // Each address from getIPAddress(true) must appear on its own line, prefixed by a tab and
        // a dash.
        for (String ip : AndroidTools.getIPAddress(true)) {
            assertTrue(text.contains("\t- " + ip));
        }
        // A GET of the root answers status 200 with the fixed alive text.
        assertEquals("200 Servidor web activo", get(server()));
        assertEquals(WebserverListenerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
