/*
 * Checks the share bridge through WebLayer. Text goes to a named package, to an SMS app or through
 * the chooser, and images are written to shares/ in the cache directory and handed out as
 * FileProvider content URIs. Started intents are read back from web.started in launch order.
 * Robolectric's checkActivities switch makes a launch fail when nothing resolves, which is how
 * missing apps are simulated.
 */
package app.qualetra.podcast.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import app.qualetra.podcast.WebLayer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Through the bridge: sharing to one app, by SMS or through the chooser, with an image. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Rule
    public WebLayer web = new WebLayer();

    private JSONObject share(String options) {
        // Returns the whole answer, so tests can read either data or error.
        return web.call("QualetraShare", "share", options);
    }

    @Test
    public void textGoesToAPackageBySmsOrThroughTheChooserAndMissingAppsAreTold() throws Exception {
        // With a packageName, the bridge sends a plain ACTION_SEND text intent pinned to that
        // package.
        assertTrue(share("{\"text\":\"hi\",\"packageName\":\"org.telegram.messenger\"}").getJSONObject("data").getBoolean("opened"));
        Intent direct = web.started.get(0);
        assertEquals(Intent.ACTION_SEND, direct.getAction());
        assertEquals("text/plain", direct.getType());
        assertEquals("org.telegram.messenger", direct.getPackage());
        assertEquals("hi", direct.getStringExtra(Intent.EXTRA_TEXT));

        // sms true switches to ACTION_SENDTO on an empty smsto: address, with the text in sms_body
        // instead of EXTRA_TEXT.
        share("{\"text\":\"hi\",\"sms\":true}");
        Intent sms = web.started.get(1);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));

        // With neither packageName nor sms, the share goes through a chooser.
        share("{\"text\":\"hi\"}");
        assertEquals(Intent.ACTION_CHOOSER, web.started.get(2).getAction());

        // From here on, starting an activity with no match throws. The same calls then answer
        // opened false with a reason instead of an error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        JSONObject missing = share("{\"text\":\"hi\",\"packageName\":\"org.telegram.messenger\"}").getJSONObject("data");
        assertFalse(missing.getBoolean("opened"));
        assertEquals("NOT_INSTALLED", missing.getString("reason"));
        assertEquals("NO_SMS_APP", share("{\"text\":\"hi\",\"sms\":true}").getJSONObject("data").getString("reason"));
    }

    /** The bytes of the one file in shares/, which the URI must name. */
    private static byte[] read(File shares, Uri uri) throws Exception {
        // Exactly one file must remain, which means any older share file has been removed, and its
        // name must match the URI's last segment.
        File[] files = shares.listFiles();
        assertEquals(1, files.length);
        assertEquals(files[0].getName(), uri.getLastPathSegment());
        return Files.readAllBytes(files[0].toPath());
    }

    @Test
    public void imageGoesThroughTheFileProviderAndReplacesTheOlderOne() throws Exception {
        File shares = new File(web.activity.getCacheDir(), "shares");
        shares.mkdirs();
        // A leftover file that the next share is expected to replace.
        new File(shares, "older.jpg").createNewFile();

        // The data: prefix is stripped before decoding, and AAEC gives the bytes 0, 1, 2.
        share("{\"text\":\"hi\",\"imageBase64\":\"data:image/jpeg;base64,AAEC\"}");
        // Without a package, the send intent sits inside the chooser's EXTRA_INTENT, and the read
        // grant is checked on that inner intent.
        Intent chosen = web.started.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri image = chosen.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertEquals("app.qualetra.podcast.fileprovider", image.getAuthority());
        assertTrue((chosen.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(new byte[] {0, 1, 2}, read(shares, image));

        // Raw base64 without a data: prefix is accepted too, and this share again leaves a single
        // file.
        share("{\"packageName\":\"org.telegram.messenger\",\"imageBase64\":\"AwQF\"}");
        assertArrayEquals(new byte[] {3, 4, 5}, read(shares, web.started.get(1).getParcelableExtra(Intent.EXTRA_STREAM)));

        // Text that is not base64 fails the call with code SHARE_FAILED.
        JSONObject bad = share("{\"imageBase64\":\"not base64\"}");
        assertEquals("SHARE_FAILED", bad.getJSONObject("error").getString("code"));
    }
}
