/*
 * Meters play time for each user-and-episode session and stores each session's whole seconds as
 * JSON in private shared preferences. setSource opens a session. setPlaying opens and closes
 * playing spans and persists on pause, and persist can also run mid-play to save the running
 * total. unsent and acknowledge are static, so a sender can read pending totals and record what
 * went out without an instance. They share the static activeSessionId, which keeps the live
 * session from being deleted. At most 100 sessions are kept, and the oldest by startedAt is
 * dropped first.
 */
package app.qualetra.podcast.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks listening time per session and keeps the totals in shared
 * preferences until they have been acknowledged as sent.
 */
final class ListeningMeter {

    private static final String KEY_SESSIONS = "sessions";
    private static final int MAX_STORED_SESSIONS = 100;
    private static final String PREFS_NAME = "qualetra_listening";
    /** Session currently being metered; acknowledge() never removes it. */
    private static String activeSessionId;

    private String userId = null;
    private String episodeId = null;
    /**
     * Wall-clock start time in ms, used for the report's age and for trim ordering.
     */
    private long startedAt = 0L;
    private long accumulatedMs = 0L;
    /** 0 while paused; otherwise the elapsedRealtime() when playback started. */
    private long playingSince = 0L;
    private final Context context;

    ListeningMeter(Context context) {
        // The application context is kept so that holding the meter doesn't pin an Activity.
        this.context = context.getApplicationContext();
    }

    /** Starts a new session unless the same user and episode are already metered. */
    void setSource(String userId, String episodeId) {
        // A null user or episode never matches here, so such a call always resets the meter.
        if (activeSessionId != null && userId != null && userId.equals(this.userId)
                && episodeId != null && episodeId.equals(this.episodeId)) {
            return;
        }
        // Closing the current span first saves its time under the old session id before that id is
        // cleared.
        setPlaying(false);
        activeSessionId = null;
        this.userId = userId;
        this.episodeId = episodeId;
        this.accumulatedMs = 0L;
        // A null or empty user means no session, so persist() stores nothing until a valid source
        // is set.
        if (userId != null && !userId.isEmpty() && episodeId != null) {
            activeSessionId = UUID.randomUUID().toString();
            this.startedAt = System.currentTimeMillis();
        }
    }

    /** Track play/pause transitions; pausing stores the accumulated time. */
    void setPlaying(boolean isPlaying) {
        long now = SystemClock.elapsedRealtime();
        if (isPlaying) {
            // Repeated play calls keep the first start time.
            if (playingSince == 0L) playingSince = now;
        } else if (playingSince != 0L) {
            // For example, play at 10000 and pause at 25500 adds 15500 ms.
            accumulatedMs += now - playingSince;
            playingSince = 0L;
            persist();
        }
    }

    /** Stores the active session's listened seconds, keeping its "sent" count. */
    void persist() {
        if (activeSessionId == null) return;
        long ongoing = playingSince == 0L
            ? 0L
            : SystemClock.elapsedRealtime() - playingSince;
        // Integer division truncates, so 15500 ms is stored as 15 s, and anything under a second
        // is skipped.
        long seconds = (accumulatedMs + ongoing) / 1000L;
        if (seconds < 1L) return;
        try {
            JSONObject sessions = read(context);
            JSONObject previous = sessions.optJSONObject(activeSessionId);
            JSONObject session = new JSONObject();
            session.put("userId", userId);
            session.put("episodeId", episodeId);
            session.put("seconds", seconds);
            session.put("startedAt", startedAt);
            // The record is rebuilt from scratch, so the sent count has to be carried over from
            // the stored copy.
            session.put("sent", previous != null ? previous.optLong("sent", 0L) : 0L);
            sessions.put(activeSessionId, session);
            trim(sessions);
            write(context, sessions);
        } catch (JSONException ignored) {
        }
    }

    /** Up to 20 report payloads for sessions with seconds not yet sent. */
    static List<JSONObject> unsent(Context context) {
        List<JSONObject> result = new ArrayList<>();
        JSONObject sessions = read(context);
        long now = System.currentTimeMillis();
        Iterator<String> keys = sessions.keys();
        // Each call returns at most 20 payloads, in the key order of the stored object.
        while (keys.hasNext() && result.size() < 20) {
            String sessionId = keys.next();
            JSONObject session = sessions.optJSONObject(sessionId);
            // With 15 s stored and 10 s sent, the payload reports the full 15, not the difference
            // of 5.
            if (session != null && session.optLong("seconds") > session.optLong("sent")) {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("sessionId", sessionId);
                    payload.put("userId", session.optString("userId"));
                    payload.put("episodeId", session.optString("episodeId"));
                    payload.put("seconds", session.optLong("seconds"));
                    payload.put("age",
                        Math.max(0L, (now - session.optLong("startedAt", now)) / 1000L));
                    result.add(payload);
                } catch (JSONException ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Records that {@code seconds} of a session were sent. Fully sent sessions
     * are removed, except the active one, which may still grow.
     */
    static void acknowledge(Context context, String sessionId, long seconds) {
        JSONObject sessions = read(context);
        JSONObject session = sessions.optJSONObject(sessionId);
        if (session == null) return;
        try {
            // Taking the max keeps an older, smaller acknowledgement from lowering sent.
            long sent = Math.max(session.optLong("sent"), seconds);
            // For example, with 15 s stored and an ack of 15, the session is removed unless it is
            // still active, in which case sent=15 is kept so later growth can be reported.
            if (sent >= session.optLong("seconds") && !sessionId.equals(activeSessionId)) {
                sessions.remove(sessionId);
            } else {
                session.put("sent", sent);
            }
            write(context, sessions);
        } catch (JSONException ignored) {
        }
    }

    /** Drops the oldest sessions until at most MAX_STORED_SESSIONS remain. */
    private static void trim(JSONObject sessions) {
        while (sessions.length() > MAX_STORED_SESSIONS) {
            Iterator<String> keys = sessions.keys();
            String oldestId = null;
            long oldestStartedAt = Long.MAX_VALUE;
            while (keys.hasNext()) {
                String sessionId = keys.next();
                JSONObject session = sessions.optJSONObject(sessionId);
                // Non-object entries count as start 0, so they are dropped first.
                long sessionStartedAt = session == null ? 0L : session.optLong("startedAt");
                if (sessionStartedAt < oldestStartedAt) {
                    oldestId = sessionId;
                    oldestStartedAt = sessionStartedAt;
                }
            }
            // If no entry starts before Long.MAX_VALUE, nothing can be chosen, and returning here
            // prevents an endless loop.
            if (oldestId == null) return;
            sessions.remove(oldestId);
        }
    }

    private static JSONObject read(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            // Missing or unparsable stored JSON reads as empty, so the next write replaces it.
            return new JSONObject(prefs.getString(KEY_SESSIONS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void write(Context context, JSONObject sessions) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SESSIONS, sessions.toString())
            .apply();
    }
}
