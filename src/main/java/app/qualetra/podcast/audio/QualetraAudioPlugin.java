/*
 * Exposes native audio playback, offline downloads, listening-session bookkeeping, SMS
 * one-time-code reading and cache housekeeping to the app's JavaScript layer as a Capacitor
 * plugin. Playback methods start QualetraMediaService, move to the main thread and forward each
 * call to the service's static instance. The plugin also registers itself as that service's event
 * listener, so player changes return to JS as notifyListeners events. Download methods build a
 * cookie header from the WebView's cookie store, hand the work to QualetraDownloadManager and
 * settle the call from its callbacks. The OTP flow registers a broadcast receiver (kept in a field
 * that handleOnDestroy unregisters), opens the consent screen and pulls a five-digit code out of
 * the returned message.
 */
package app.qualetra.podcast.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.activity.result.ActivityResult;
import androidx.media3.common.Player;

import app.qualetra.podcast.download.QualetraDownloadManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "QualetraAudio")
public class QualetraAudioPlugin extends Plugin implements QualetraMediaService.PlaybackEventListener {

    /**
     * Holds the call from the latest startOtpListener; each new start overwrites it.
     */
    private PluginCall savedOtpCall;
    /**
     * Receiver from the most recent startOtpListener, kept so that a later start or
     * handleOnDestroy can unregister it and two receivers never stay registered at once.
     */
    private BroadcastReceiver smsVerificationReceiver;

    @Override
    public void load() {
        super.load();
        // The listener is set on the service class rather than on an instance, so registering it
        // does not depend on the service having been created yet.
        QualetraMediaService.setEventListener(this);
        // Ensure the service is started when the plugin loads
        ensureServiceStarted();
    }

    /**
     * Starting a service that is already running does not create a second instance, so callers may
     * invoke this freely before any playback command.
     */
    private void ensureServiceStarted() {
        if (getContext() != null) {
            Intent startIntent = new Intent(getContext(), QualetraMediaService.class);
            getContext().startService(startIntent);
        }
    }

    /**
     * Returns the static instance and starts the service if it is absent; because startService is
     * asynchronous, the result can still be null straight after that start, and every caller must
     * handle null.
     */
    private QualetraMediaService getService() {
        if (QualetraMediaService.getInstance() == null) {
            ensureServiceStarted();
        }
        return QualetraMediaService.getInstance();
    }

    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url");
        // Missing title, artist and album fall back to fixed display strings so the service always
        // receives non-null metadata for these three fields.
        String title = call.getString("title", "اپیزود");
        String artist = call.getString("artist", "شنوفای");
        String album = call.getString("album", "شنوفای");
        String artwork = call.getString("artwork");
        String episodeId = call.getString("episodeId");
        String userId = call.getString("userId");
        Double pos = call.getDouble("position", 0.0);
        // JS sends seconds while the service works in milliseconds; for example 12.345 s becomes
        // 12345 ms, and an omitted position gives 0 ms, a start from the beginning.
        long startPositionMs = Math.round(pos * 1000.0);

        // Validation runs before the service start, so a call without a URL never spins up the
        // service.
        if (url == null || url.isEmpty()) {
            call.reject("URL is required");
            return;
        }

        // Start the service before hopping onto the main thread.
        ensureServiceStarted();

        // All player commands are issued on the main thread; the values captured above are final
        // locals, so the lambda and the retry below both see the same arguments.
        getActivity().runOnUiThread(() -> {
            QualetraMediaService service = getService();
            if (service != null) {
                service.playMedia(url, title, artist, album, artwork, startPositionMs, episodeId, userId);
                call.resolve();
            } else {
                // One short retry: the service was only just started above, so it may
                // not be reachable yet.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // The retry reads the instance directly without starting the service again; if
                    // it is still null after 300 ms the call is rejected.
                    QualetraMediaService retry = QualetraMediaService.getInstance();
                    if (retry != null) {
                        retry.playMedia(url, title, artist, album, artwork, startPositionMs, episodeId, userId);
                        call.resolve();
                    } else {
                        call.reject("Could not start MediaService");
                    }
                }, 300);
            }
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        // Resolves even when no service exists, so pausing with nothing loaded is not an error for
        // JS.
        getActivity().runOnUiThread(() -> {
            QualetraMediaService service = getService();
            if (service != null) {
                service.pauseMedia();
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void resume(PluginCall call) {
        // hasMedia stays false when the service is missing or resumeMedia reports nothing to
        // resume, which lets JS tell an effective resume from a no-op.
        getActivity().runOnUiThread(() -> {
            QualetraMediaService service = getService();
            boolean hasMedia = false;
            if (service != null) {
                hasMedia = service.resumeMedia();
            }
            JSObject ret = new JSObject();
            ret.put("hasMedia", hasMedia);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void seekTo(PluginCall call) {
        // Unlike play, there is no default here: a missing position rejects instead of seeking to
        // zero.
        Double pos = call.getDouble("position");
        if (pos == null) {
            call.reject("Position in seconds is required");
            return;
        }
        // For example 90.5 s rounds to 90500 ms before it is handed to the service.
        long posMs = Math.round(pos * 1000.0);
        getActivity().runOnUiThread(() -> {
            QualetraMediaService service = getService();
            if (service != null) {
                service.seekTo(posMs);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void setPlaybackSpeed(PluginCall call) {
        // Defaults to normal speed when omitted; the value is narrowed to float and passed on
        // without a range check in this method.
        Double speed = call.getDouble("speed", 1.0);
        getActivity().runOnUiThread(() -> {
            QualetraMediaService service = getService();
            if (service != null) {
                service.setPlaybackSpeed(speed.floatValue());
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        // With no activity there is no main thread to post to, so the idle snapshot is resolved at
        // once instead of failing the call.
        if (getActivity() == null) {
            call.resolve(emptyStatus());
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                // readStatus casts map values to Number, so a missing or non-numeric field throws;
                // the catch below turns that into the idle snapshot.
                call.resolve(readStatus());
            } catch (Exception e) {
                // Always resolve, even on failure, so the caller is never left waiting.
                android.util.Log.e("QualetraAudioPlugin", "Could not read the player status", e);
                call.resolve(emptyStatus());
            }
        });
    }

    /** Idle / unavailable status, resolved if the service is not reachable. */
    private JSObject emptyStatus() {
        // Same keys as readStatus except episodeId, so JS can read both results in the same way.
        JSObject emptyRet = new JSObject();
        emptyRet.put("isPlaying", false);
        emptyRet.put("playWhenReady", false);
        emptyRet.put("playbackState", Player.STATE_IDLE);
        emptyRet.put("hasMedia", false);
        emptyRet.put("hasError", false);
        emptyRet.put("currentTime", 0.0);
        emptyRet.put("duration", 0.0);
        emptyRet.put("bufferedTime", 0.0);
        return emptyRet;
    }

    /** Snapshot of the current playback state. Must run on the main thread. */
    private JSObject readStatus() {
        // getService may start the service as a side effect of a plain status query.
        QualetraMediaService service = getService();
        JSObject ret = new JSObject();
        if (service != null) {
            Map<String, Object> status = service.getStatus();
            ret.put("isPlaying", status.get("isPlaying"));
            ret.put("playWhenReady", status.get("playWhenReady"));
            ret.put("playbackState", status.get("playbackState"));
            ret.put("hasMedia", status.get("hasMedia"));
            ret.put("hasError", status.get("hasError"));
            ret.put("episodeId", status.get("episodeId"));

            // Convert ms to seconds
            ret.put("currentTime", ((Number) status.get("currentPosition")).longValue() / 1000.0);
            ret.put("duration", ((Number) status.get("duration")).longValue() / 1000.0);
            ret.put("bufferedTime", ((Number) status.get("bufferedPosition")).longValue() / 1000.0);
        } else {
            // Returning the idle snapshot keeps the result shape identical to the no-activity
            // case.
            return emptyStatus();
        }
        return ret;
    }

    /**
     * Read a persisted playback position without starting or touching the player service.
     * JS args: { episodeId: string }
     * Resolves { found, position(sec), duration(sec), savedAt } or { found: false }.
     */
    @PluginMethod
    public void getSavedPosition(PluginCall call) {
        String episodeId = call.getString("episodeId");
        JSObject ret = new JSObject();
        // Static read with only a Context, so no service instance is needed and playback state is
        // not disturbed; a null result means nothing was stored for this episodeId.
        Map<String, Object> saved =
                QualetraMediaService.readPersistedProgress(getContext(), episodeId);
        if (saved == null) {
            ret.put("found", false);
        } else {
            ret.put("found", true);
            // Position and duration are converted from milliseconds to seconds, while savedAt is
            // passed through as the raw long value stored.
            ret.put("position", ((Number) saved.get("positionMs")).longValue() / 1000.0);
            ret.put("duration", ((Number) saved.get("durationMs")).longValue() / 1000.0);
            ret.put("savedAt", ((Number) saved.get("savedAt")).longValue());
        }
        call.resolve(ret);
    }

    /**
     * Set the native sleep timer on the service. JS args:
     *   { seconds: number }  // negative values are treated as 0
     */
    @PluginMethod
    public void setSleepTimer(PluginCall call) {
        double seconds = call.getDouble("seconds", 0.0);
        // Negative input is clamped before conversion: -5 becomes 0 ms and 1.5 becomes 1500 ms.
        long ms = Math.round(Math.max(0.0, seconds) * 1000.0);
        // Unlike pause or seekTo, this rejects when the activity is missing instead of resolving
        // silently.
        if (getActivity() == null) {
            call.reject("Activity is not available");
            return;
        }
        getActivity().runOnUiThread(() -> {
            QualetraMediaService service = getService();
            // Rejects rather than resolving when the service is absent, so JS learns that no timer
            // was set.
            if (service == null) {
                call.reject("MediaService is not running");
                return;
            }
            service.setSleepTimer(ms);
            call.resolve();
        });
    }

    /**
     * Hand the not yet sent listening sessions back to JS so it can send them to the server.
     *
     * Returns { sessions: object[] }
     */
    @PluginMethod
    public void getListeningSessions(PluginCall call) {
        // Resolves an empty list in the same shape, so JS can process the result without a special
        // case.
        if (getActivity() == null) {
            call.resolve(new JSObject().put("sessions", new JSArray()));
            return;
        }
        getActivity().runOnUiThread(() -> {
            JSArray sessions = new JSArray();
            try {
                // Persist the running listening progress first, so it is included.
                QualetraMediaService service = QualetraMediaService.getInstance();
                if (service != null) {
                    // Runs before the unsent list is read so the session still in progress is
                    // saved and included in what JS receives.
                    service.persistListening();
                }
                // Each unsent session object from ListeningMeter is appended to the array as is.
                for (org.json.JSONObject session : ListeningMeter.unsent(getContext())) {
                    sessions.put(session);
                }
            } catch (Exception e) {
                android.util.Log.e("QualetraAudioPlugin", "Could not read listening sessions", e);
            }
            JSObject ret = new JSObject();
            ret.put("sessions", sessions);
            call.resolve(ret);
        });
    }

    /**
     * Mark the given listening sessions as delivered to the server.
     *
     * args: { sessions: { sessionId, seconds }[] }
     */
    @PluginMethod
    public void ackListeningSessions(final PluginCall call) {
        // Each element must carry a string sessionId and a numeric seconds value, which are passed
        // to ListeningMeter.acknowledge.
        final JSArray sessions = call.getArray("sessions");
        // A missing array or activity resolves without acknowledging anything.
        if (sessions == null || getActivity() == null) {
            call.resolve();
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                // Elements are acknowledged in order; a malformed element throws, which stops the
                // loop so later elements are not acknowledged in this call.
                for (int i = 0; i < sessions.length(); i++) {
                    final org.json.JSONObject session = sessions.getJSONObject(i);
                    ListeningMeter.acknowledge(getContext(),
                            session.getString("sessionId"),
                            session.getLong("seconds"));
                }
            } catch (Exception e) {
                android.util.Log.e("QualetraAudioPlugin", "Could not acknowledge listening sessions", e);
            }
            // Resolves in every case; failures show only in the log.
            call.resolve();
        });
    }

    /**
     * Downloads an episode's audio (and its artwork) for offline playback, passing the
     * WebView's cookies along so the download is authenticated.
     */
    @PluginMethod
    public void downloadEpisode(PluginCall call) {
        String episodeId = call.getString("episodeId");
        String url = call.getString("url");
        String proxyUrl = call.getString("proxyUrl");
        String artworkUrl = call.getString("artwork");
        String downloadTicket = call.getString("downloadTicket");

        // Both episodeId and url are required; checking them here means the cookie gathering below
        // always has a non-null URL.
        if (episodeId == null || episodeId.isEmpty()) {
            call.reject("episodeId is required");
            return;
        }
        if (url == null || url.isEmpty()) {
            call.reject("url is required");
            return;
        }

        // Collect cookies for the app's hosts and the episode URL; a later value wins per name.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.flush();
        // A LinkedHashMap keeps each cookie name at the position where it was first seen, while a
        // later source with the same name replaces the value, so the header has one entry per
        // name.
        Map<String, String> cookies = new LinkedHashMap<>();
        // Sources cover the WebView's local origins with and without a trailing slash, the app's
        // hosts, the episode URL itself, and that URL with local development addresses on port
        // 8000 rewritten to the API host so cookies stored for the API host also apply.
        String[] cookieSources = {
                "http://localhost", "http://localhost/", "https://localhost", "https://localhost/",
                "https://play.podcast-app.example", "https://play.podcast-app.example/",
                "https://api.podcast-app.example", "https://api.podcast-app.example/",
                url,
                url != null
                        ? url.replace("http://localhost:8000", "https://api.podcast-app.example")
                                .replace("http://127.0.0.1:8000", "https://api.podcast-app.example")
                                .replace("https://localhost:8000", "https://api.podcast-app.example")
                                .replace("https://127.0.0.1:8000", "https://api.podcast-app.example")
                        : null};
        // Blank or null sources are skipped; the last entry can only be null when url is null,
        // which the check above already rules out.
        for (String source : cookieSources) {
            if (source == null || source.trim().isEmpty()) {
                continue;
            }
            String cookieString = cookieManager.getCookie(source);
            if (cookieString == null || cookieString.trim().isEmpty()) {
                continue;
            }
            // For example "a=1; b=; =x; c=2=3" gives a=1 and c=2=3: the split is at the first '=',
            // "b=" is dropped for its empty value and "=x" is dropped because its name would be
            // empty.
            for (String part : cookieString.split(";")) {
                String pair = part.trim();
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    String name = pair.substring(0, eq).trim();
                    String value = pair.substring(eq + 1).trim();
                    if (!name.isEmpty() && !value.isEmpty()) {
                        cookies.put(name, value);
                    }
                }
            }
        }

        // Joins the pairs back with "; ", so the example above becomes "a=1; c=2=3"; when nothing
        // was found the header is an empty string.
        StringBuilder cookieHeaderBuilder = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            if (cookieHeaderBuilder.length() > 0) {
                cookieHeaderBuilder.append("; ");
            }
            cookieHeaderBuilder.append(cookie.getKey());
            cookieHeaderBuilder.append("=");
            cookieHeaderBuilder.append(cookie.getValue());
        }
        String cookieHeader = cookieHeaderBuilder.toString();
        // Logs only the cookie names, not their values.
        Log.d("QualetraAudioPlugin", "Captured auth cookies for download of episode " + episodeId + " => " + cookies.keySet());

        // The call stays pending until the manager reports success or error; progress events are
        // sent meanwhile without settling it.
        QualetraDownloadManager.startDownload(
            getContext(), 
            episodeId, 
            url, 
            proxyUrl,
            artworkUrl,
            cookieHeader,
            downloadTicket,
            new QualetraDownloadManager.DownloadProgressListener() {
            @Override
            public void onProgress(int progress) {
                JSObject pObj = new JSObject();
                pObj.put("episodeId", episodeId);
                pObj.put("progress", progress);
                // Progress goes out as an event only, because the call can be settled just once.
                notifyListeners("downloadProgress", pObj);
            }

            @Override
            public void onSuccess(String localUri, String localArtworkUri) {
                JSObject sObj = new JSObject();
                sObj.put("episodeId", episodeId);
                sObj.put("localUri", localUri);
                sObj.put("localArtworkUri", localArtworkUri);
                sObj.put("status", "completed");
                // The same object is sent as the completion event and resolved on the call, so
                // both listeners and the awaiting caller get the local URIs.
                notifyListeners("downloadCompleted", sObj);
                call.resolve(sObj);
            }

            @Override
            public void onError(String message) {
                JSObject eObj = new JSObject();
                eObj.put("episodeId", episodeId);
                eObj.put("error", message);
                notifyListeners("downloadError", eObj);
                // The error event is sent before the rejection, carrying the same message.
                call.reject(message);
            }
        });
    }

    /**
     * Saves a set of remote images next to an episode.
     *
     * args: { episodeId: string, urls: string[] }
     * resolves { images: { url: string, localUri: string }[] }
     */
    @PluginMethod
    public void saveEpisodeImages(PluginCall call) {
        String episodeId = call.getString("episodeId");
        JSArray urlsArray = call.getArray("urls");
        if (episodeId == null || episodeId.isEmpty() || urlsArray == null) {
            call.reject("episodeId and urls are required");
            return;
        }

        // optString with an empty default turns a missing or null slot into "", so the list keeps
        // the same length and order as the input array.
        java.util.List<String> urls = new java.util.ArrayList<>();
        for (int i = 0; i < urlsArray.length(); i++) {
            urls.add(urlsArray.optString(i, ""));
        }

        // The callback receives a map from remote URL to local URI, and the resolved list contains
        // one entry per map entry, in the map's iteration order.
        QualetraDownloadManager.saveImages(getContext(), episodeId, urls,
                localImages -> {
                    JSArray images = new JSArray();
                    for (java.util.Map.Entry<String, String> entry : localImages.entrySet()) {
                        JSObject image = new JSObject();
                        image.put("url", entry.getKey());
                        image.put("localUri", entry.getValue());
                        images.put(image);
                    }
                    JSObject result = new JSObject();
                    result.put("images", images);
                    call.resolve(result);
                });
    }

    @PluginMethod
    public void cancelDownload(PluginCall call) {
        String episodeId = call.getString("episodeId");
        // A missing episodeId resolves without cancelling anything.
        if (episodeId != null) {
            QualetraDownloadManager.cancelDownload(episodeId);
        }
        call.resolve();
    }

    /**
     * Deletes an episode's downloaded files.
     */
    @PluginMethod
    public void deleteDownloaded(PluginCall call) {
        String episodeId = call.getString("episodeId");
        if (episodeId == null) {
            call.reject("episodeId is required");
            return;
        }
        // Resolves with the manager's own result; a false value is not turned into a rejection.
        boolean deleted = QualetraDownloadManager.deleteEpisode(getContext(), episodeId);
        JSObject res = new JSObject();
        res.put("deleted", deleted);
        call.resolve(res);
    }

    @PluginMethod
    public void checkDownloaded(PluginCall call) {
        String episodeId = call.getString("episodeId");
        if (episodeId == null) {
            call.reject("episodeId is required");
            return;
        }
        // Three separate lookups: isDownloaded comes from the manager, while each URI may
        // independently be null.
        boolean isDownloaded = QualetraDownloadManager.isEpisodeDownloaded(getContext(), episodeId);
        String localUri = QualetraDownloadManager.getLocalEpisodeUri(getContext(), episodeId);
        String localArtworkUri = QualetraDownloadManager.getLocalArtworkUri(getContext(), episodeId);
        
        JSObject res = new JSObject();
        res.put("isDownloaded", isDownloaded);
        res.put("localUri", localUri);
        res.put("localArtworkUri", localArtworkUri);
        call.resolve(res);
    }

    @PluginMethod
    public void getDownloadedUri(PluginCall call) {
        String episodeId = call.getString("episodeId");
        if (episodeId == null) {
            call.reject("episodeId is required");
            return;
        }
        String localUri = QualetraDownloadManager.getLocalEpisodeUri(getContext(), episodeId);
        String localArtworkUri = QualetraDownloadManager.getLocalArtworkUri(getContext(), episodeId);
        JSObject res = new JSObject();
        res.put("localUri", localUri);
        res.put("localArtworkUri", localArtworkUri);
        // Here isDownloaded only means a local audio URI exists, which is worked out differently
        // from checkDownloaded's manager query.
        res.put("isDownloaded", localUri != null);
        call.resolve(res);
    }

    // --- Events from Listener ---

    @Override
    public void onPlaybackStateChanged(String episodeId,
                                       boolean isPlaying,
                                       boolean playWhenReady,
                                       int playbackState,
                                       long currentPositionMs,
                                       long durationMs,
                                       long bufferedPositionMs) {
        // Called by the service; times are converted from milliseconds to seconds just as in
        // readStatus, but hasMedia and hasError are not part of this event.
        JSObject obj = new JSObject();
        obj.put("episodeId", episodeId);
        obj.put("isPlaying", isPlaying);
        obj.put("playWhenReady", playWhenReady);
        obj.put("playbackState", playbackState);
        obj.put("currentTime", currentPositionMs / 1000.0);
        obj.put("duration", durationMs / 1000.0);
        obj.put("bufferedTime", bufferedPositionMs / 1000.0);
        // The event name differs from this method's name; JS subscribes to
        // "onPlaybackStateChange".
        notifyListeners("onPlaybackStateChange", obj);
    }

    @Override
    public void onAudioEnded(String episodeId) {
        JSObject obj = new JSObject();
        obj.put("episodeId", episodeId);
        // Sent once the service reports the end of an episode, with only its id.
        notifyListeners("onAudioEnded", obj);
    }

    @Override
    public void onSleepTimerEnded() {
        // The event carries an empty payload; JS learns only that the timer fired.
        notifyListeners("onSleepTimerEnd", new JSObject());
    }

    @Override
    public void onError(String episodeId, String message) {
        JSObject obj = new JSObject();
        obj.put("episodeId", episodeId);
        obj.put("message", message);
        // Playback errors travel as events only, because no pending call is tied to them.
        notifyListeners("onError", obj);
    }

    // --- OTP auto-read (SMS User Consent API) ---

    @PluginMethod
    public void startOtpListener(PluginCall call) {
        // The SMS client and the consent screen both need an activity, so without one the call is
        // rejected at once.
        if (getActivity() == null) {
            call.reject("Activity is null");
            return;
        }
        // Stored before the main-thread hop; a second start replaces it.
        savedOtpCall = call;
        getActivity().runOnUiThread(() -> {
            try {
                // Unregister previous receiver if any
                if (smsVerificationReceiver != null) {
                    try {
                        getContext().unregisterReceiver(smsVerificationReceiver);
                    } catch (Exception ignored) {}
                    smsVerificationReceiver = null;
                }

                // Create a broadcast receiver for SMS Retriever / User Consent API
                smsVerificationReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Any broadcast with another action is ignored.
                        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                            Bundle extras = intent.getExtras();
                            if (extras != null) {
                                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                                // Only a success status continues; any other status, such as a
                                // timeout, is dropped without notifying JS.
                                if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                                    // The consent intent opens the system screen where the user
                                    // allows the app to read that one message.
                                    Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                                    if (consentIntent != null) {
                                        try {
                                            // Show the consent dialog to the user to read the OTP
                                            startActivityForResult(call, consentIntent, "handleSmsConsentResult");
                                        } catch (Exception e) {
                                            Log.e("QualetraAudioPlugin", "Error starting consent intent", e);
                                        }
                                    }
                                }
                            }
                        }
                    }
                };

                // Register the receiver; only Play services, which holds SEND_PERMISSION, may send to it
                IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
                // The overload that takes receiver flags exists from API 33; RECEIVER_EXPORTED
                // lets the broadcast from Play services, another app, reach this receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    getContext().registerReceiver(smsVerificationReceiver, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
                } else {
                    getContext().registerReceiver(smsVerificationReceiver, filter, SmsRetriever.SEND_PERMISSION, null);
                }

                // Start the SMS User Consent listener
                com.google.android.gms.auth.api.phone.SmsRetrieverClient client = SmsRetriever.getClient(getActivity());
                // A null sender means messages from any number are offered for consent.
                client.startSmsUserConsent(null);
                Log.d("QualetraAudioPlugin", "Started SMS User Consent listener successfully");
                // Resolves as soon as listening starts; the code itself arrives later through the
                // otpReceived event, not through this call.
                call.resolve();
            } catch (Exception e) {
                Log.e("QualetraAudioPlugin", "Failed to start SMS retriever: " + e.getMessage(), e);
                call.reject("Failed to start SMS retriever: " + e.getMessage());
            }
        });
    }

    /** Converts Persian and Arabic-Indic digits to ASCII digits. */
    private String normalizeDigits(String input) {
        // Null passes through unchanged, and characters outside both digit ranges are kept as they
        // are.
        if (input == null) return null;
        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // Each range maps to ASCII by offset: for example U+06F3 minus U+06F0 plus '0' gives
            // '3', and U+0667 likewise gives '7'.
            if (c >= 0x06F0 && c <= 0x06F9) {
                chars[i] = (char) (c - 0x06F0 + '0');
            } else if (c >= 0x0660 && c <= 0x0669) {
                chars[i] = (char) (c - 0x0660 + '0');
            }
        }
        return new String(chars);
    }

    @ActivityCallback
    private void handleSmsConsentResult(PluginCall call, ActivityResult result) {
        // A cancelled consent screen or a result without data ends here without any event.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent data = result.getData();
            String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
            if (message != null) {
                Log.d("QualetraAudioPlugin", "Received SMS message via User Consent");
                // Extract 5-digit code
                String normalized = normalizeDigits(message);
                // The lookarounds require exactly five digits that are not part of a longer run:
                // "code 48213." matches 48213, "123456" does not match, and the first qualifying
                // run wins.
                Matcher matcher = Pattern.compile("(?<!\\d)(\\d{5})(?!\\d)").matcher(normalized);
                if (matcher.find()) {
                    String code = matcher.group(1);
                    JSObject ret = new JSObject();
                    ret.put("code", code);
                    // Notify JS listener on the UI thread
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            notifyListeners("otpReceived", ret);
                        });
                    } else {
                        notifyListeners("otpReceived", ret);
                    }
                }
            }
        }
    }


    // --- Storage Management Hooks ---

    /**
     * Reports the size (bytes) of the app's internal and external cache directories.
     */
    @PluginMethod
    public void getAppCacheSize(PluginCall call) {
        try {
            android.content.Context ctx = getContext();
            // Rejects when there is no Context, because no cache directory can be located without
            // one.
            if (ctx == null) {
                call.reject("Context is null");
                return;
            }
            java.io.File cacheDir = ctx.getCacheDir();
            long cacheSize = 0L;
            if (cacheDir != null && cacheDir.exists()) {
                // The internal and external caches are measured separately and added together; a
                // missing directory contributes 0.
                cacheSize = getDirectorySize(cacheDir);
            }
            // Also count the external cache if it exists
            java.io.File extCacheDir = ctx.getExternalCacheDir();
            if (extCacheDir != null && extCacheDir.exists()) {
                cacheSize += getDirectorySize(extCacheDir);
            }
            JSObject ret = new JSObject();
            ret.put("bytes", cacheSize);
            call.resolve(ret);
        } catch (Exception e) {
            android.util.Log.e("QualetraAudioPlugin", "Error calculating cache size: " + e.getMessage(), e);
            // Any exception during measuring becomes a rejection carrying its message.
            call.reject("Error calculating cache size: " + e.getMessage());
        }
    }

    /**
     * Clears the app's cache directories and the WebView cache.
     */
    @PluginMethod
    public void clearAppCache(PluginCall call) {
        try {
            android.content.Context ctx = getContext();
            if (ctx == null) {
                call.reject("Context is null");
                return;
            }

            // Clear the WebView cache too
            if (getActivity() != null && getBridge() != null && getBridge().getWebView() != null) {
                getActivity().runOnUiThread(() -> {
                    try {
                        getBridge().getWebView().clearCache(true);
                    } catch (Exception ignored) {}
                });
            }

            // Counts the bytes of every file the deletion pass reached, summed over both cache
            // directories.
            long totalCleared = 0L;
            // Clear internal cache recursively
            java.io.File cacheDir = ctx.getCacheDir();
            if (cacheDir != null && cacheDir.exists()) {
                totalCleared += deleteDirContents(cacheDir);
            }
            // Clear external cache recursively if it exists
            java.io.File extCacheDir = ctx.getExternalCacheDir();
            if (extCacheDir != null && extCacheDir.exists()) {
                totalCleared += deleteDirContents(extCacheDir);
            }

            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("clearedBytes", totalCleared);
            call.resolve(ret);
        } catch (Exception e) {
            android.util.Log.e("QualetraAudioPlugin", "Error clearing cache: " + e.getMessage(), e);
            call.reject("Error clearing cache: " + e.getMessage());
        }
    }

    /**
     * Recursively calculates the total file size of a directory.
     */
    private long getDirectorySize(java.io.File dir) {
        long size = 0L;
        if (dir != null && dir.exists()) {
            // listFiles returns null when the path cannot be listed, which is counted as 0 bytes
            // rather than treated as an error.
            java.io.File[] files = dir.listFiles();
            if (files != null) {
                for (java.io.File file : files) {
                    if (file.isDirectory()) {
                        // Subdirectories are summed recursively, so the total includes all nested
                        // files, for example a 3 KB file inside a nested folder plus a 2 KB file
                        // at the top gives 5120 bytes.
                        size += getDirectorySize(file);
                    } else {
                        size += file.length();
                    }
                }
            }
        }
        return size;
    }

    /**
     * Recursively deletes all contents of a directory without deleting the directory itself.
     * Returns the total bytes of the files it tried to delete.
     */
    private long deleteDirContents(java.io.File dir) {
        // The directory passed in is kept; only what it contains is removed.
        long deleted = 0L;
        if (dir != null && dir.exists()) {
            java.io.File[] files = dir.listFiles();
            if (files != null) {
                for (java.io.File file : files) {
                    if (file.isDirectory()) {
                        // A directory's children are removed first because File.delete does not
                        // remove a directory that still has entries.
                        deleted += deleteDirContents(file);
                        try {
                            file.delete();
                        } catch (Exception ignored) {}
                    } else {
                        // The length is read before deleting, since a deleted file reports a
                        // length of 0.
                        deleted += file.length();
                        try {
                            file.delete();
                        } catch (Exception ignored) {}
                    }
                }
            }
        }
        return deleted;
    }

    @Override
    protected void handleOnDestroy() {
        // Runs the base cleanup first, then releases the SMS receiver so it does not remain
        // registered after the plugin is gone.
        super.handleOnDestroy();
        // The receiver is unregistered only while both it and a Context exist; the field is
        // cleared either way so a later start begins fresh.
        if (smsVerificationReceiver != null && getContext() != null) {
            try {
                getContext().unregisterReceiver(smsVerificationReceiver);
            } catch (Exception ignored) {}
            smsVerificationReceiver = null;
        }
    }
}
