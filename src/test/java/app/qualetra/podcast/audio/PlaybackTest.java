/*
 * Plays a generated silent WAV through QualetraAudio calls posted by WebLayer. Device time runs
 * between calls so that audio advances at the paced output's speed. The tests check answers,
 * bridge events, saved positions, the sleep timer, listening sessions, media buttons,
 * MediaController commands and the playback notification. Before each test a fresh 60-second
 * episode is written to a temporary folder. WebLayer keeps the playback service it created when
 * play started it, so key presses reach it, and destroys it after the test.
 */
package app.qualetra.podcast.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;

import app.qualetra.podcast.R;
import app.qualetra.podcast.WebLayer;

import com.google.common.util.concurrent.ListenableFuture;


import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Through the bridge: playback, saved position, sleep timer, listening sessions,
 * and the media session's controls.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public WebLayer web = new WebLayer();

    String url;

    @Before
    public void writeEpisode() throws IOException {
        url = wav(folder.newFile("episode.wav"), 60);
    }

    /** Writes a silent 8 kHz 16-bit mono PCM WAV and answers its file:// URL. */
    static String wav(File file, int seconds) throws IOException {
        // 8000 samples a second at 2 bytes each, so 60 s gives 960000 data bytes.
        int dataSize = 8000 * 2 * seconds;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8: the 36 header bytes after it plus the data.
        // The fmt chunk holds size 16, format 1 (PCM), 1 channel, 8000 Hz, byte rate 16000 = 8000
        // × 2, block align 2 and 16 bits.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes())
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(new byte[dataSize]);
        }
        return "file://" + file.getAbsolutePath();
    }

    /**
     * Unwraps data when the answer has it. Otherwise the whole answer comes back, with success and
     * error at its top level.
     */
    JSONObject audio(String method, String options) throws JSONException {
        JSONObject answer = web.call("QualetraAudio", method, options);
        return answer.optJSONObject("data") != null ? answer.getJSONObject("data") : answer;
    }

    JSONObject status() throws JSONException {
        return audio("getStatus", "{}");
    }

    /**
     * The 1.5 s of device time after play lets playback get under way, so later states and
     * positions are past the start.
     */
    void play(String episodeId, double position) throws JSONException {
        audio("play", new JSONObject().put("url", url).put("episodeId", episodeId)
            .put("userId", "u1").put("position", position).toString());
        web.run(1500);
    }

    List<JSONObject> events(String callbackId) throws JSONException {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject answer : web.answers(callbackId)) {
            events.add(answer.getJSONObject("data"));
        }
        return events;
    }

    @Test
    public void playbackPlaysPausesResumesSeeksChangesSpeedAndEnds() throws Exception {
        // Listeners are added first so that events from the very start of play land under these
        // ids.
        String states = web.listen("QualetraAudio", "onPlaybackStateChange");
        String ended = web.listen("QualetraAudio", "onAudioEnded");
        play("ep1", 0);

        List<Double> times = new ArrayList<>();
        for (JSONObject event : events(states)) {
            if (event.getBoolean("isPlaying")) {
                times.add(event.getDouble("currentTime"));
            }
        }
        // At least two playing events, the last with a later currentTime than the first, show that
        // the position moves.
        assertTrue(times.size() > 1 && times.get(times.size() - 1) > times.get(0));
        JSONObject status = status();
        assertTrue(status.getBoolean("hasMedia") && status.getBoolean("playWhenReady"));
        assertEquals("ep1", status.getString("episodeId"));

        audio("pause", "{}");
        assertFalse(status().getBoolean("isPlaying"));
        // resume answers with the status fields, hasMedia among them.
        assertTrue(audio("resume", "{}").getBoolean("hasMedia"));
        web.run(500);
        assertTrue(status().getBoolean("isPlaying"));

        audio("seekTo", "{\"position\":40}");
        // The 0.5 s tolerance allows for the position moving between seekTo and getStatus.
        assertEquals(40, status().getDouble("currentTime"), 0.5);
        audio("setPlaybackSpeed", "{\"speed\":1.5}");
        assertEquals(1.5f, QualetraMediaService.getInstance().getSessions().get(0).getPlayer()
            .getPlaybackParameters().speed, 0.001f);

        // From 59 s the last second plays out within the 3 s run, so onAudioEnded fires. A resume
        // afterwards must play again.
        audio("seekTo", "{\"position\":59}");
        web.run(3000);
        assertEquals("ep1", events(ended).get(0).getString("episodeId"));
        audio("resume", "{}");
        web.run(500);
        assertTrue(status().getBoolean("isPlaying"));
    }

    @Test
    public void playWithoutUrlAndSeekWithoutPositionReject() throws Exception {
        JSONObject play = web.call("QualetraAudio", "play", "{\"episodeId\":\"ep1\"}");
        assertFalse(play.getBoolean("success"));
        assertEquals("URL is required", play.getJSONObject("error").getString("message"));
        assertFalse(web.call("QualetraAudio", "seekTo", "{}").getBoolean("success"));
    }

    @Test
    public void savedPositionIsReadBackPerEpisodeUntilTheEpisodeEnds() throws Exception {
        // Starting at 20 s and running 1.5 s puts the saved position past 20.
        play("ep1", 20);
        audio("pause", "{}");
        double position = status().getDouble("currentTime");
        assertTrue(position > 20);

        JSONObject saved = audio("getSavedPosition", "{\"episodeId\":\"ep1\"}");
        assertTrue(saved.getBoolean("found"));
        assertEquals(position, saved.getDouble("position"), 0.5);
        // duration is the WAV's full 60 s.
        assertEquals(60, saved.getDouble("duration"), 0.01);
        assertFalse(audio("getSavedPosition", "{\"episodeId\":\"ep2\"}").getBoolean("found"));

        audio("seekTo", "{\"position\":59}");
        audio("resume", "{}");
        // Playing to the end removes ep1's saved position.
        web.run(3000);
        assertFalse(audio("getSavedPosition", "{\"episodeId\":\"ep1\"}").getBoolean("found"));
    }

    @Test
    public void sleepTimerPausesWhenDueAndZeroCancelsIt() throws Exception {
        String timerEnd = web.listen("QualetraAudio", "onSleepTimerEnd");
        play("ep1", 0);

        // The 2 s timer has not fired at 1.5 s but has by 2.5 s. It pauses by clearing
        // playWhenReady and sends one onSleepTimerEnd.
        audio("setSleepTimer", "{\"seconds\":2}");
        web.run(1500);
        assertTrue(status().getBoolean("isPlaying"));
        assertTrue(web.answers(timerEnd).isEmpty());
        web.run(1000);
        assertFalse(status().getBoolean("playWhenReady"));
        assertEquals(1, web.answers(timerEnd).size());

        audio("resume", "{}");
        audio("setSleepTimer", "{\"seconds\":2}");
        // seconds 0 cancels the pending 2 s timer, so 3 s later playback still runs and no second
        // event has come.
        audio("setSleepTimer", "{\"seconds\":0}");
        web.run(3000);
        assertTrue(status().getBoolean("isPlaying"));
        assertEquals(1, web.answers(timerEnd).size());
    }

    @Test
    public void listeningSessionIsListedUntilAcknowledged() throws Exception {
        play("ep1", 0);
        web.run(2000);
        audio("pause", "{}");

        JSONObject session = audio("getListeningSessions", "{}").getJSONArray("sessions").getJSONObject(0);
        assertEquals("u1", session.getString("userId"));
        assertEquals("ep1", session.getString("episodeId"));
        // 1.5 s after play plus the 2 s run gives at least 2 counted seconds.
        assertTrue(session.getLong("seconds") >= 2);

        JSONObject sent = new JSONObject().put("sessionId", session.getString("sessionId"))
            .put("seconds", session.getLong("seconds"));
        // The ack repeats the session's own seconds, so it covers everything listened and the
        // session leaves the list.
        audio("ackListeningSessions", new JSONObject().put("sessions", new org.json.JSONArray().put(sent)).toString());
        assertEquals(0, audio("getListeningSessions", "{}").getJSONArray("sessions").length());
    }

    /**
     * Runs 200 ms so that a seek from a key or command has settled before the position is read.
     * Playback is paused, so the position does not drift meanwhile.
     */
    double position() throws JSONException {
        web.run(200);
        return status().getDouble("currentTime");
    }

    @Test
    public void mediaKeysSeekFifteenBackAndThirtyForward() throws Exception {
        play("ep1", 20);
        audio("pause", "{}");
        double start = position();
        // PREVIOUS and SKIP_BACKWARD go back 15 s, NEXT and SKIP_FORWARD forward 30 s. Traced:
        // start, then start−15, start+15, start, start+30.
        web.key("KEYCODE_MEDIA_PREVIOUS");
        assertEquals(start - 15, position(), 0.1);
        web.key("KEYCODE_MEDIA_NEXT");
        assertEquals(start + 15, position(), 0.1);
        web.key("KEYCODE_MEDIA_SKIP_BACKWARD");
        assertEquals(start, position(), 0.1);
        web.key("KEYCODE_MEDIA_SKIP_FORWARD");
        assertEquals(start + 30, position(), 0.1);
    }

    @Test
    public void customCommandsAndControllersPreviousNextSeek() throws Exception {
        play("ep1", 20);
        audio("pause", "{}");
        double start = position();
        // getInstance gives the service WebLayer created when play started it; its first session
        // is the one the controller connects to.
        MediaSession session = QualetraMediaService.getInstance().getSessions().get(0);
        ListenableFuture<MediaController> connecting =
            new MediaController.Builder(web.activity, session.getToken()).buildAsync();
        // Under Robolectric the main looper moves only when idled, so the device runs 500 ms to
        // let the connection finish before get().
        web.run(500);
        MediaController controller = connecting.get();

        ListenableFuture<SessionResult> result = controller.sendCustomCommand(
            new SessionCommand("app.qualetra.podcast.SEEK_FORWARD_30", Bundle.EMPTY), Bundle.EMPTY);
        // position() runs the looper, which also completes the result future checked next.
        assertEquals(start + 30, position(), 0.1);
        assertEquals(SessionResult.RESULT_SUCCESS, result.get().resultCode);
        controller.sendCustomCommand(
            new SessionCommand("app.qualetra.podcast.SEEK_BACK_15", Bundle.EMPTY), Bundle.EMPTY);
        assertEquals(start + 15, position(), 0.1);
        // The controller's previous and next give the same 15 s back and 30 s forward. Traced:
        // start+15, then start, then start+30.
        controller.seekToPrevious();
        assertEquals(start, position(), 0.1);
        controller.seekToNext();
        assertEquals(start + 30, position(), 0.1);
        // Releasing disconnects the controller before WebLayer destroys the service.
        controller.release();
    }

    @Test
    public void notificationHasBackPlayPauseAndForwardButtons() throws Exception {
        play("ep1", 0);
        Notification notification = null;
        for (Notification posted : shadowOf(web.activity.getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            // The last notification on the playback channel is kept. If none matches, notification
            // stays null and the next line fails.
            if (QualetraMediaService.PLAYBACK_CHANNEL_ID.equals(posted.getChannelId())) {
                notification = posted;
            }
        }
        // The order is back 15, then play/pause showing pause because playback is running, then
        // forward 30.
        assertEquals(3, notification.actions.length);
        assertEquals(R.drawable.ic_replay_15, notification.actions[0].getIcon().getResId());
        assertEquals(androidx.media3.session.R.drawable.media3_icon_pause,
            notification.actions[1].getIcon().getResId());
        assertEquals(R.drawable.ic_forward_30, notification.actions[2].getIcon().getResId());
    }

    @Test
    public void playAfterAnErrorPreparesAgainAtTheLastPosition() throws Exception {
        String errors = web.listen("QualetraAudio", "onError");
        // The file does not exist yet, so preparing fails and onError fires with the episode id.
        File late = new File(folder.getRoot(), "late.wav");
        url = "file://" + late.getAbsolutePath();
        play("ep1", 20);
        // Waits up to 10 s of device time for the error event.
        assertEquals("ep1", web.await(errors, 10_000).get(0).getJSONObject("data").getString("episodeId"));
        assertTrue(status().getBoolean("hasError"));

        // Writing the file now lets resume prepare again. currentTime at 20 or more shows it went
        // back to the position given to play.
        wav(late, 60);
        audio("resume", "{}");
        web.run(1000);
        JSONObject status = status();
        assertTrue(status.getBoolean("isPlaying"));
        assertTrue(status.getDouble("currentTime") >= 20);
    }
}
