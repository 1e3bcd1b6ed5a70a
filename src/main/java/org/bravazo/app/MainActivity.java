/*
 * Shows the college site in a WebView and decides where each link goes. PDF links are reloaded
 * through the Google Docs embedded viewer, while app packages, download paths, phone and mail
 * links are passed to other apps through an ACTION_VIEW intent. onCreate sets things up in order:
 * notification channel, WebView settings and client, download listener, back-press callback,
 * OneSignal and its click listener, then the first page load. The webView field is shared by the
 * navigation helpers, the back callback and the notification dialog, so they only work once
 * onCreate has assigned it.
 */
package org.bravazo.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.onesignal.Continue;
import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;
import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickListener;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate and used by every helper that loads a page; the back callback checks it
     * for null.
     */
    private WebView webView;

    /**
     * Kept in a field so onDestroy removes the same instance that onCreate added.
     */
    private INotificationClickListener clickListener;

    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    /**
     * Id of the channel built in createNotificationChannel; notifications posted under another id
     * do not get this channel's sound and importance.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "bravazo_notifications";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 1. Setup Notification Channels for Android 8.0+ (API level 26)
        createNotificationChannel();

        // 2. Initialize the WebView
        webView = findViewById(R.id.bravazo_webview);
        WebSettings settings = webView.getSettings();

        // Enable modern web settings support
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // Append the app token to the default user-agent string
        String defaultUserAgent = settings.getUserAgentString();
        // The platform's default agent is kept, with a space and the token added at the end, so
        // pages can tell app requests apart from ordinary browser requests.
        String customUserAgent = defaultUserAgent + " ExampleCollegeApp";
        settings.setUserAgentString(customUserAgent);

        // 3. Set up the WebViewClient to handle external files natively
        webView.setWebViewClient(new WebViewClient() {
            // Both overloads pass the URL to handleUrlNavigation, so behaviour is the same on
            // every API level; returning true stops the WebView from loading the URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return handleUrlNavigation(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrlNavigation(url);
            }
        });

        // 4. Set custom Download listener
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Uses the same PDF test as link navigation, so a PDF download also opens in the
            // viewer instead of leaving the app.
            if (isPdfUrl(url)) {
                openPdfInEmbeddedViewer(url);
            } else {
                openExternalUrl(url);
            }
        });

        // 5. Custom back press navigation using AndroidX Dispatcher
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // With no view, the callback disables itself and forwards the press to the default
                // handling, and it stays disabled afterwards.
                if (webView == null) {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    return;
                }

                String currentUrl = webView.getUrl();
                // A page counts as a PDF when it is the viewer page or its URL ends in .pdf,
                // ignoring case.
                boolean isPdf = currentUrl != null &&
                        (currentUrl.contains("docs.google.com/gview") || currentUrl.toLowerCase().endsWith(".pdf"));

                // A plain goBack from a viewer page could land on another PDF entry, so the
                // history is scanned backwards for the nearest non-PDF page.
                if (isPdf) {
                    WebBackForwardList history = webView.copyBackForwardList();
                    int currentIndex = history.getCurrentIndex();
                    int targetSkip = 0;

                    for (int i = currentIndex - 1; i >= 0; i--) {
                        String url = history.getItemAtIndex(i).getUrl();
                        if (url != null && !url.contains("docs.google.com/gview") && !url.toLowerCase().endsWith(".pdf")) {
                            // The result is a negative step count: with the current index at 5 and
                            // the first non-PDF entry at 2, targetSkip = 2 - 5 = -3, and
                            // goBackOrForward(-3) jumps straight there.
                            targetSkip = i - currentIndex;
                            break;
                        }
                    }

                    // targetSkip stays 0 when no earlier entry qualifies, for example when the PDF
                    // is the first entry, so the home page is loaded instead.
                    if (targetSkip < 0) {
                        webView.goBackOrForward(targetSkip);
                    } else {
                        webView.loadUrl("https://college.example");
                    }
                } else if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // The callback is disabled before forwarding; while enabled, the dispatcher
                    // would call it again instead of closing the activity. It is enabled again
                    // afterwards, as Android may only move the activity to the background.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        // 6. OneSignal Init
        OneSignal.getDebug().setLogLevel(LogLevel.VERBOSE);
        OneSignal.initWithContext(this, ONESIGNAL_APP_ID);
        // Continue.none() ignores the result of the permission request.
        OneSignal.getNotifications().requestPermission(true, Continue.none());

        // 7. OneSignal Click Listener
        clickListener = (INotificationClickEvent event) -> {

            String title = event.getNotification().getTitle();
            String body = event.getNotification().getBody();
            String targetUrl = null;

            JSONObject additionalData = event.getNotification().getAdditionalData();
            if (additionalData != null && additionalData.has("target_url")) {
                // target_url is read only when the key is present; a blank value is later treated
                // the same as no link.
                targetUrl = additionalData.optString("target_url");
            }

            // A missing or empty title or body is replaced by fixed text, so the dialog never
            // shows a blank field.
            final String finalTitle = (title != null && !title.isEmpty()) ? title : "College Notification";
            final String finalBody = (body != null && !body.isEmpty()) ? body : "New update from Example College.";
            final String finalUrl = targetUrl;

            // The dialog has to be built on the UI thread, which the click callback is not assumed
            // to run on.
            runOnUiThread(() -> {
                showNotificationPopup(finalTitle, finalBody, finalUrl);
            });
        };
        OneSignal.getNotifications().addClickListener(clickListener);

        // 8. Load main page
        webView.loadUrl("https://college.example");
    }

    @Override
    protected void onDestroy() {
        // The listener is added in each onCreate, so it is removed here; else OneSignal keeps
        // every destroyed activity.
        OneSignal.getNotifications().removeClickListener(clickListener);
        super.onDestroy();
    }

    private boolean handleUrlNavigation(String url) {
        // Returning false lets the WebView handle null or blank URLs itself.
        if (url == null || url.trim().isEmpty()) return false;

        if (isPdfUrl(url)) {
            openPdfInEmbeddedViewer(url);
            return true;
        }

        // These checks are case-sensitive, unlike the PDF check; for example "tel:123" is opened
        // by the dialer app.
        if (url.endsWith(".apk") || url.contains("/downloads/") || url.startsWith("tel:") || url.startsWith("mailto:")) {
            openExternalUrl(url);
            return true;
        }

        // Every other URL, ordinary http(s) pages included, stays in the WebView.
        return false;
    }

    private boolean isPdfUrl(String url) {
        if (url == null) return false;
        String lowerUrl = url.toLowerCase();
        // contains(".pdf") also matches URLs such as "notice.pdf?v=2", where a query follows the
        // extension. Viewer URLs are excluded because the encoded address still contains ".pdf";
        // without this, loading the viewer would send it back into the viewer again.
        boolean isPdf = lowerUrl.endsWith(".pdf") || lowerUrl.contains(".pdf");
        return isPdf && !lowerUrl.startsWith("https://docs.google.com/gview");
    }

    private void openPdfInEmbeddedViewer(String pdfUrl) {
        try {
            // The whole PDF address becomes a single query value, for example "a/b.pdf?v=1"
            // becomes "a%2Fb.pdf%3Fv%3D1", so its own ? and & do not break the viewer's
            // parameters.
            String encodedUrl = URLEncoder.encode(pdfUrl, StandardCharsets.UTF_8.name());
            String googleDocsUrl = "https://docs.google.com/gview?embedded=true&url=" + encodedUrl;
            webView.loadUrl(googleDocsUrl);
        } catch (Exception e) {
            e.printStackTrace();
            // If the encoding fails, the PDF is handed to another app instead.
            openExternalUrl(pdfUrl);
        }
    }

    private void openExternalUrl(String url) {
        try {
            // startActivity throws when no app can handle the URI; the exception is printed and
            // the tap has no effect.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createNotificationChannel() {
        // Notification channels only exist from API 26, so older versions skip the channel and its
        // sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager == null) return;

            // 1. Generate the sound URI
            Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/raw/bravazo_sound");

            // 2. Build audio attributes so Android knows how to handle it
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            // 3. Apply it to the Notification Channel
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "College Notifications",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("All official announcements, notices, and updates from Example College");
            channel.setSound(soundUri, attributes);
            channel.enableVibration(true);
            // Creating a channel whose id already exists keeps its earlier sound and importance,
            // so changes here only take effect under a new id or on a fresh install.
            manager.createNotificationChannel(channel);
        }
    }

    private void showNotificationPopup(String title, String body, String targetUrl) {
        // A click can arrive after the activity has started closing, and a dialog cannot be shown
        // then.
        if (isFinishing() || isDestroyed()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(body)
                .setCancelable(true);

        // Only a non-blank link gets the two-button dialog.
        if (targetUrl != null && !targetUrl.trim().isEmpty()) {
            builder.setPositiveButton("View Details", (dialog, which) -> {
                if (webView != null) {
                    // Uses the same PDF routing as in-page links, so PDFs linked from
                    // notifications also open in the viewer.
                    if (isPdfUrl(targetUrl)) {
                        openPdfInEmbeddedViewer(targetUrl);
                    } else {
                        webView.loadUrl(targetUrl);
                    }
                }
                dialog.dismiss();
            });
            builder.setNegativeButton("Close", (dialog, which) -> dialog.dismiss());
        } else {
            builder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
        }

        builder.create().show();
    }
}
