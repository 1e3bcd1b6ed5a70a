/*
 * Opens OneSignal's NotificationOpenedActivity with a payload, as Android does when a notification
 * is tapped, and checks the alert dialog MainActivity then shows and what its buttons do. tap()
 * passes the payload as the onesignalData extra and polls the main looper until a dialog exists,
 * because the dialog does not appear at once. Each payload carries a fresh UUID under custom.i,
 * and custom.a.target_url, when present, is the link to open. The last test recreates the activity
 * and checks that nothing holds the destroyed instance strongly.
 */
package org.bravazo.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.onesignal.notifications.activities.NotificationOpenedActivity;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A tapped notification, delivered as Android delivers it, reaches MainActivity through OneSignal. */
@RunWith(RobolectricTestRunner.class)
public class NotificationClickTest {

    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void tapShowsTheNotificationAndViewDetailsOpensItsPdf() throws Exception {
        String pdf = "https://college.example/results.pdf";
        // title and alert become the dialog's title and message, and target_url under custom.a is
        // what View Details opens.
        AlertDialog dialog = tap(new JSONObject().put("title", "Results").put("alert", "Semester results are out.")
                .put("custom", new JSONObject().put("i", UUID.randomUUID()).put("a", new JSONObject().put("target_url", pdf))));
        assertEquals("Results", text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals("Semester results are out.", text(dialog, android.R.id.message));
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("View Details", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Idling the main looper runs whatever the click posted. The PDF target is then loaded
        // through the viewer, in the same form MainActivityTest.viewerOf builds, and the dialog
        // has closed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        WebView webView = activity.findViewById(R.id.bravazo_webview);
        assertEquals(MainActivityTest.viewerOf(pdf), shadowOf(webView).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tapWithoutTextOrTargetShowsFixedTextAndOnlyOk() throws Exception {
        // With an empty title and no alert or target_url, fixed fallback text appears. With
        // nothing to open there is only a positive OK button, and the negative one is GONE.
        AlertDialog dialog = tap(new JSONObject().put("title", "").put("custom", new JSONObject().put("i", UUID.randomUUID())));
        assertEquals("College Notification", text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals("New update from Example College.", text(dialog, android.R.id.message));
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void destroyedActivityIsNotKeptByOneSignal() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WeakReference<MainActivity> old = new WeakReference<>(controller.get());
        controller.recreate();
        // System.gc() is only a request, so it is retried up to 20 times, stopping once the weak
        // reference clears.
        for (int i = 0; i < 20 && old.get() != null; i++) {
            System.gc();
        }
        assertNull(old.get());
    }

    /** Starts OneSignal's NotificationOpenedActivity with the payload, and waits for the dialog. */
    private AlertDialog tap(JSONObject payload) throws InterruptedException {
        // androidNotificationId is passed as an int extra, and the explicit intent targets
        // OneSignal's own activity, which reads the payload.
        Robolectric.buildActivity(NotificationOpenedActivity.class, new Intent(activity, NotificationOpenedActivity.class)
                .putExtra("onesignalData", payload.toString()).putExtra("androidNotificationId", 1)).setup();
        // At most 100 rounds of idling and a 50 ms sleep, about five seconds in all. The method
        // returns null if no dialog appeared by then.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
