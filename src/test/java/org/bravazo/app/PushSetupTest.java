/*
 * Checks MainActivity's first start: with notifications turned off, setup must initialise
 * OneSignal at verbose logging and start OneSignal's PermissionsActivity to ask for permission.
 * The prompt is found by polling for started activities while the main looper is idled between
 * tries.
 */
package org.bravazo.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import com.onesignal.OneSignal;
import com.onesignal.core.activities.PermissionsActivity;
import com.onesignal.debug.LogLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** OneSignal is set up, and asks for permission, only at the first start; the class runs in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class PushSetupTest {

    @Test
    public void startSetsUpOneSignalAndAsksForPermission() throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Disabling notifications leaves a permission to ask for, so a prompt is expected.
        shadowOf(manager).setNotificationsEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent prompt = null;
        // Up to 100 tries of 50 ms each, since the prompt may be started only after OneSignal's
        // setup work has run.
        for (int i = 0; i < 100 && prompt == null; i++) {
            shadowOf(getMainLooper()).idle();
            prompt = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertTrue(OneSignal.isInitialized());
        assertEquals(LogLevel.VERBOSE, OneSignal.getDebug().getLogLevel());
        assertEquals(PermissionsActivity.class.getName(), prompt.getComponent().getClassName());
    }
}
