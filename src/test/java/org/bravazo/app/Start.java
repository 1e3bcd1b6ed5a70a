package org.bravazo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric builds and sets up MainActivity as Android would, and this prints what the app
 * shows. Surefire's default test names leave it out of the test run; the README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // setup() runs create, start and resume, as for a launch from the home screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.bravazo_webview);
        // Looks the channel up by the same constant MainActivity uses to create it.
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(MainActivity.NOTIFICATION_CHANNEL_ID);

        // The last URL passed to loadUrl, as recorded by Robolectric; no page is rendered.
        System.out.println("Loaded page: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        System.out.println("Notification channel: " + channel.getId() + " (" + channel.getName() + ")");
    }
}
