/*
 * Sets up the app's Capacitor host activity. It registers the audio, update and share plugins,
 * then lets BridgeActivity build the bridge and its WebView. Next it turns on cookies, including
 * third-party ones, along with DOM storage, database storage, default caching, saved form data and
 * autofill for that WebView. Last, on Android O and later, it creates one high-importance
 * notification channel. The order is fixed: plugins go in before the bridge exists, and WebView
 * settings go on after it does.
 */
package app.qualetra.podcast;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.qualetra.podcast.audio.QualetraAudioPlugin;
import app.qualetra.podcast.share.QualetraSharePlugin;
import app.qualetra.podcast.update.QualetraUpdatePlugin;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register native plugins before super.onCreate()
        registerPlugin(QualetraAudioPlugin.class);

        registerPlugin(QualetraUpdatePlugin.class);
        registerPlugin(QualetraSharePlugin.class);

        // The bridge and its WebView are built inside this call, so the WebView settings below
        // depend on running after it.
        super.onCreate(savedInstanceState);

        // Enable cookies (including third-party ones) and web storage for the WebView
        try {
            // CookieManager is process-wide, so cookies are accepted even when the bridge or
            // WebView turns out to be null below.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            if (getBridge() != null && getBridge().getWebView() != null) {
                WebView webView = getBridge().getWebView();
                WebSettings settings = webView.getSettings();
                settings.setDomStorageEnabled(true);
                settings.setDatabaseEnabled(true);
                settings.setCacheMode(WebSettings.LOAD_DEFAULT);
                // Save form data and opt into autofill
                settings.setSaveFormData(true);
                // Third-party cookie acceptance is set per WebView, so it needs the bridge's
                // instance rather than the global manager.
                cookieManager.setAcceptThirdPartyCookies(webView, true);
                // setImportantForAutofill only exists from API 26, hence the version gate.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
                }
            }
        } catch (Exception ignored) {
        }

        // This runs outside the try, so an exception during WebView setup does not skip channel
        // creation.
        createNotificationChannels();
    }

    private void createNotificationChannels() {
        // NotificationChannel exists only from Android O; on older versions nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Posting under an existing channel id again only updates its name and description, so
            // running this on every launch is harmless.
            NotificationChannel channel = SystemApiHelper.newNotificationChannel(
                    "qualetra_notifications",
                    "\u0627\u0639\u0644\u0627\u0646\u200c\u0647\u0627\u06cc \u0634\u0646\u06cc\u0641\u0627\u06cc",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("\u0627\u0639\u0644\u0627\u0646 \u0627\u067e\u06cc\u0632\u0648\u062f\u0647\u0627\u06cc \u062c\u062f\u06cc\u062f \u0648 \u067e\u06cc\u0627\u0645\u200c\u0647\u0627\u06cc \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0634\u0646\u06cc\u0641\u0627\u06cc");
            channel.enableLights(true);
            channel.enableVibration(true);

            NotificationManager notificationManager =
                    (NotificationManager) SystemApiHelper.getSystemService(this, NotificationManager.class);
            // getSystemService can return null, and in that case the channel is simply not
            // created.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
