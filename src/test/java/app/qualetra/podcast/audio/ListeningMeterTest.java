/*
 * Drives ListeningMeter directly on Robolectric's clock. Each listen opens a session for a user
 * and episode, plays for a number of device seconds and stops. The tests then read the stored
 * sessions back through the static unsent and acknowledge calls and through the shared
 * preferences.
 */
package app.qualetra.podcast.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The rules that listening sessions rest on. */
@RunWith(RobolectricTestRunner.class)
public class ListeningMeterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ListeningMeter meter = new ListeningMeter(context);

    /**
     * The test relies on the meter timing play on the clock that ShadowSystemClock moves, so
     * advancing it gives the session its seconds.
     */
    private void listen(String userId, String episodeId, long seconds) {
        meter.setSource(userId, episodeId);
        meter.setPlaying(true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        meter.setPlaying(false);
    }

    @Test
    public void aCallListsAtMostTwentyAndAtMostAHundredAreKeptWithoutTheOldest() throws Exception {
        // Sessions e0 to e100 make 101 in all. The assertions expect 20 listed, 100 stored, and
        // e0's session gone.
        listen("u1", "e0", 2);
        String oldest = ListeningMeter.unsent(context).get(0).getString("sessionId");
        for (int i = 1; i <= 100; i++) {
            listen("u1", "e" + i, 1);
        }
        assertEquals(20, ListeningMeter.unsent(context).size());
        JSONObject stored = new JSONObject(context.getSharedPreferences("qualetra_listening",
            Context.MODE_PRIVATE).getString("sessions", "{}"));
        assertEquals(100, stored.length());
        assertFalse(stored.has(oldest));
    }

    @Test
    public void anOlderSmallerAckNeverLowersWhatWasSent() throws Exception {
        listen("u1", "e1", 5);
        String sessionId = ListeningMeter.unsent(context).get(0).getString("sessionId");
        // An ack for 3 s after one for 5 s must leave the session acknowledged at 5. That equals
        // its length, so nothing stays unsent.
        ListeningMeter.acknowledge(context, sessionId, 5);
        ListeningMeter.acknowledge(context, sessionId, 3);
        assertTrue(ListeningMeter.unsent(context).isEmpty());
    }

    @Test
    public void aNullOrEmptyUserStoresNothing() {
        // Both a null and an empty user id play 3 s, yet neither may leave a session.
        listen(null, "e1", 3);
        listen("", "e2", 3);
        assertTrue(ListeningMeter.unsent(context).isEmpty());
    }
}
