/*
 * Exercises two QualetraAudio features through WebLayer's bridge. The first is the otpReceived
 * listener, fed by simulated SMS User Consent broadcasts and consent-screen results. The second is
 * the cache size and clearing calls, checked against files written into the app's internal and
 * external cache folders.
 */
package app.qualetra.podcast.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import app.qualetra.podcast.WebLayer;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Through the bridge: OTP auto-read and the app cache. */
@RunWith(RobolectricTestRunner.class)
public class OtpAndCacheTest {

    @Rule
    public WebLayer web = new WebLayer();

    @Test
    public void otpOfAConsentedSmsIsSentWithAsciiDigits() throws Exception {
        // The listener is added before startOtpListener, so the first code's event lands under
        // this callbackId.
        String otp = web.listen("QualetraAudio", "otpReceived");
        assertTrue(web.call("QualetraAudio", "startOtpListener", "{}").getBoolean("success"));

        // The code in non-ASCII digits must arrive as the ASCII string 12345.
        web.sms("کد ورود شما: ۱۲۳۴۵", Activity.RESULT_OK);
        assertEquals("12345", web.answers(otp).get(0).getJSONObject("data").getString("code"));
        // Neither this message with two digit runs nor the canceled consent screen below may add
        // an event, so the count stays at one.
        web.sms("code 1234 or 123456", Activity.RESULT_OK);
        web.sms("کد ٥٤٣٢١", Activity.RESULT_CANCELED);
        assertEquals(1, web.answers(otp).size());

        // Another app's broadcast, without Play services' send permission, starts nothing.
        Intent forged = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("forged"));
        // run(100) gives the looper two steps to deliver the broadcast before web.started is
        // checked.
        web.activity.sendBroadcast(forged);
        web.run(100);
        for (Intent started : web.started) {
            assertNotEquals("forged", started.getAction());
        }
    }

    /**
     * Creates missing parent folders, as pages/b.bin needs, and fills the file with the given
     * number of zero bytes.
     */
    private static void write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    private JSONObject audio(String method) throws Exception {
        return web.call("QualetraAudio", method, "{}").getJSONObject("data");
    }

    @Test
    public void cacheSizeCountsBothCacheFoldersAndClearingEmptiesThem() throws Exception {
        File cache = web.activity.getCacheDir();
        File externalCache = web.activity.getExternalCacheDir();
        // Measured first, since the app may already hold cache files after start. The three files
        // then add exactly 100 + 200 + 50 = 350 bytes, the nested one included.
        long before = audio("getAppCacheSize").getLong("bytes");
        write(new File(cache, "a.bin"), 100);
        write(new File(cache, "pages/b.bin"), 200);
        write(new File(externalCache, "c.bin"), 50);
        assertEquals(before + 350, audio("getAppCacheSize").getLong("bytes"));

        JSONObject cleared = audio("clearAppCache");
        assertTrue(cleared.getBoolean("success"));
        // clearedBytes includes what was there before. The size is 0 afterwards rather than the
        // earlier value, so clearing empties both folders entirely.
        assertEquals(before + 350, cleared.getLong("clearedBytes"));
        assertEquals(0, cache.list().length);
        assertEquals(0, externalCache.list().length);
        assertEquals(0, audio("getAppCacheSize").getLong("bytes"));
    }
}
