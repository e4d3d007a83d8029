package com.zalrevex.alfamobileassistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        MainMobileActivity a = Robolectric.buildActivity(MainMobileActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("TEXT: " + MainActivity.textInfo.getText());
        System.out.println("PORT: " + com.zalrevex.alfamobileassistant.Globals.Globals.webServerPort);
        System.out.println("SVC: " + shadowOf(a.getApplication()).getNextStartedService());
        System.out.println("ABAR: " + a.getSupportActionBar());
    }
}
