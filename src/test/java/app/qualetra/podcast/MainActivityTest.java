/*
 * Starts the real app through the WebLayer rule, then checks that the bridge holds the three
 * plugins, that the WebView has DOM storage and databases on, that the notification channel exists
 * with high importance, and that a plugin call answers through the bridge.
 */
package app.qualetra.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.webkit.WebSettings;

import com.getcapacitor.Bridge;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts with its plugins, its WebView settings and its notification channel. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * WebLayer starts MainActivity before each test, so the bridge is already built here.
     */
    @Rule
    public WebLayer web = new WebLayer();

    @Test
    public void startBringsUpTheBridgeWithPluginsWebViewAndChannel() throws Exception {
        Bridge bridge = web.activity.getBridge();
        assertNotNull(bridge.getPlugin("QualetraAudio"));
        assertNotNull(bridge.getPlugin("QualetraUpdate"));
        assertNotNull(bridge.getPlugin("QualetraShare"));

        WebSettings settings = bridge.getWebView().getSettings();
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());

        // getNotificationChannel answers null for an unknown id, so a missing channel fails at
        // getImportance.
        NotificationChannel channel = web.activity.getSystemService(NotificationManager.class)
            .getNotificationChannel("qualetra_notifications");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        // No installer is set in this test, and getInstallSource then reports "direct" under the
        // answer's data.
        assertEquals("direct", web.call("QualetraUpdate", "getInstallSource", "{}")
            .getJSONObject("data").getString("source"));
    }
}
