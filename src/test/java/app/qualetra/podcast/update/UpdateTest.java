/*
 * Checks the update bridge through WebLayer. getInstallSource maps the installer package, set per
 * case with WebLayer.installer, to a short source name, and openMarket opens a store's page by
 * deep link. Launched intents are read from web.started in order. Robolectric's activity checking
 * then makes a launch fail as if the store were absent.
 */
package app.qualetra.podcast.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.qualetra.podcast.WebLayer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Through the bridge: the install source and a store's page. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule
    public WebLayer web = new WebLayer();

    private JSONObject update(String method, String options) {
        return web.call("QualetraUpdate", method, options);
    }

    @Test
    public void installSourceNamesTheStoreThatInstalledTheApp() throws Exception {
        // Each pair is an installer package and its expected source. The three store packages map
        // to their store names, a null installer and the system package installer both count as
        // direct, and any other installer is other.
        String[][] cases = {
            {"com.android.vending", "play"}, {"com.farsitel.bazaar", "bazaar"}, {"ir.mservices.market", "myket"},
            {null, "direct"}, {"com.google.android.packageinstaller", "direct"}, {"com.example.files", "other"},
        };
        for (String[] installed : cases) {
            // installer is static, so each case replaces the previous one before the call.
            WebLayer.installer(installed[0]);
            assertEquals(installed[1], update("getInstallSource", "{}").getJSONObject("data").getString("source"));
        }
    }

    @Test
    public void openMarketOpensBazaarOrMyketAndTellsWhenTheStoreIsMissing() throws Exception {
        assertTrue(update("openMarket", "{\"store\":\"bazaar\"}").getJSONObject("data").getBoolean("opened"));
        Intent bazaar = web.started.get(0);
        assertEquals(Intent.ACTION_VIEW, bazaar.getAction());
        // Each store gets its own URI shape around the app's package id, and the intent is pinned
        // to that store's package.
        assertEquals("bazaar://details?id=app.qualetra.podcast", bazaar.getDataString());
        assertEquals("com.farsitel.bazaar", bazaar.getPackage());
        assertTrue(update("openMarket", "{\"store\":\"myket\"}").getJSONObject("data").getBoolean("opened"));
        assertEquals("myket://application/?id=app.qualetra.podcast", web.started.get(1).getDataString());
        assertEquals("ir.mservices.market", web.started.get(1).getPackage());

        // Only the two stores tested above open; play and a missing store both give UNKNOWN_STORE.
        assertEquals("UNKNOWN_STORE", update("openMarket", "{\"store\":\"play\"}").getJSONObject("error").getString("code"));
        assertEquals("UNKNOWN_STORE", update("openMarket", "{}").getJSONObject("error").getString("code"));

        // With activity checking on and no store installed, the launch fails and opened comes back
        // false rather than as an error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(update("openMarket", "{\"store\":\"bazaar\"}").getJSONObject("data").getBoolean("opened"));
    }
}
