package com.valberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    @Test public void opensOnProtectionAndSwitchesTabs() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        await(() -> status(activity).equals("Activa tu acceso para empezar."));
        View code = activity.findViewById(R.id.activation_code);
        assertTrue(code.isShown());
        activity.findViewById(R.id.tab_activity).performClick();
        assertTrue(!code.isShown());
        activity.findViewById(R.id.tab_settings).performClick();
        activity.findViewById(R.id.tab_protection).performClick();
        assertTrue(code.isShown());
        assertEquals(false, activity.findViewById(R.id.action_primary).isEnabled());
    }
}
