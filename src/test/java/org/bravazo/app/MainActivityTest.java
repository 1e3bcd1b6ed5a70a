/*
 * Checks MainActivity's WebView under Robolectric: start() builds a fresh activity, and each test
 * feeds it what Android would send, such as link clicks through the WebView client, download
 * callbacks, history entries and back presses. Each test then reads the shadow's last loaded URL,
 * the current URL or the next started intent. click's return value says whether the app took the
 * link (true) or left it to the WebView (false).
 */
package org.bravazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainActivity as Android starts it, its WebView driven as Android would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String HOME = "https://college.example";
    /**
     * Prefix of the embedded document viewer: a PDF's address is URL-encoded and appended to it,
     * as viewerOf does.
     */
    private static final String VIEWER = "https://docs.google.com/gview?embedded=true&url=";

    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // setup() runs create, start, resume and the first layout, so the WebView is configured
        // and the home page requested before any test runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.bravazo_webview);
    }

    @Test
    public void openShowsTheCollegeSite() {
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getUseWideViewPort());
        assertTrue(settings.getLoadWithOverviewMode());
        assertTrue(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());
        assertTrue(settings.getUserAgentString().endsWith(" ExampleCollegeApp"));
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void startMakesTheNotificationChannel() throws Exception {
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("bravazo_notifications");
        assertEquals("College Notifications", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldVibrate());
        assertTrue(activity.getContentResolver().openInputStream(channel.getSound()).read() >= 0);
    }

    @Test
    public void linksGoToTheViewerOrStayInTheWebView() throws Exception {
        // The upper-case extension and the query string mean the PDF check cannot simply test for
        // a lower-case ".pdf" at the end. Once encoded, '?', '&' and '=' become %3F, %26 and %3D,
        // so they stay inside the viewer's url parameter.
        String pdf = "https://college.example/notices/Fees.PDF?year=2026&term=1";
        assertTrue(click(pdf));
        assertEquals(viewerOf(pdf), shadowOf(webView).getLastLoadedUrl());

        // An ordinary page and a blank address are both left to the WebView, and the null check
        // confirms no intent went out.
        assertFalse(click("https://college.example/admissions"));
        assertFalse(click(" "));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void viewerAddressIsNotWrappedAgain() {
        // The address is already a viewer one with a .pdf inside its encoded parameter, so it is
        // not taken over and the last load stays HOME.
        assertFalse(click(VIEWER + "https%3A%2F%2Fcollege.example%2Fa.pdf"));
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void appsDownloadsPhoneAndMailGoToAnotherApp() {
        // Each of these is taken over and sent out unchanged as an ACTION_VIEW intent: an .apk, a
        // path under /downloads, a tel: link and a mailto: link.
        for (String url : new String[] {"https://college.example/app.apk", "https://college.example/downloads/form",
                "tel:+15550100", "mailto:office@college.example"}) {
            assertTrue(click(url));
            assertOpenedInAnotherApp(url);
        }
    }

    @Test
    public void downloadsGoToTheViewerOrAnotherApp() throws Exception {
        String pdf = "https://college.example/timetable.pdf";
        // The arguments are url, user agent, content disposition, MIME type and length. A PDF MIME
        // type keeps the file in the WebView through the viewer.
        shadowOf(webView).getDownloadListener().onDownloadStart(pdf, "", "", "application/pdf", 100);
        assertEquals(viewerOf(pdf), shadowOf(webView).getLastLoadedUrl());

        String zip = "https://college.example/syllabus.zip";
        shadowOf(webView).getDownloadListener().onDownloadStart(zip, "", "", "application/zip", 100);
        assertOpenedInAnotherApp(zip);
    }

    @Test
    public void backLeavesAWholeRunOfPdfPages() {
        // After home and notices come three PDF entries in different forms (plain, viewer-wrapped,
        // upper-case), and one back press must skip all of them.
        visit(HOME, "https://college.example/notices", "https://college.example/a.pdf", VIEWER + "b.pdf",
                "https://college.example/C.PDF");
        back();
        assertEquals("https://college.example/notices", webView.getUrl());
    }

    @Test
    public void backFromPdfsAloneLoadsTheHomePage() {
        // The viewer URL becomes the only history entry, so there is no non-PDF page behind it and
        // back loads HOME instead of finishing.
        click("https://college.example/first.pdf");
        visit(shadowOf(webView).getLastLoadedUrl());
        back();
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWalksTheHistoryThenClosesTheApp() {
        // The first back returns to HOME, and the second finds no history left and finishes the
        // activity.
        visit(HOME, "https://college.example/events");
        back();
        assertEquals(HOME, webView.getUrl());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());

        // Android 12+ only moves the app to the background there; back walks the history on return.
        visit("https://college.example/events");
        back();
        assertEquals(HOME, webView.getUrl());
    }

    /** The embedded viewer's address for a PDF. */
    static String viewerOf(String pdf) throws Exception {
        return VIEWER + URLEncoder.encode(pdf, StandardCharsets.UTF_8.name());
    }

    /** A link click as Android reports it to the WebView's client. */
    private boolean click(String url) {
        // A main-frame, gestured, non-redirect GET is what the client sees when a user taps a
        // link.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    /** The pages a real WebView would have put in its history. */
    private void visit(String... urls) {
        for (String url : urls) {
            shadowOf(webView).pushEntryToHistory(url);
        }
    }

    private void back() {
        // Going through the dispatcher lets whichever back callback MainActivity registered handle
        // it, as a system back would.
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    private void assertOpenedInAnotherApp(String url) {
        // getNextStartedActivity removes the intent it returns, so repeated calls see the intents
        // in start order.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }
}
