/*
 * Does the web layer's and the device's part around the real app, for the tests and WebLayerExample.
 * It starts MainActivity under Robolectric with the project's manifest, resources and assets, posts
 * plugin calls to the bridge's androidBridge message handler as Capacitor's JavaScript does, and keeps
 * every message that the bridge sends back to the web layer and every activity that the app starts.
 * Stand-ins for the device: a WebView package, the creation of QualetraMediaService whenever the app
 * starts it (Robolectric records startService but creates nothing), an audio output that plays at the
 * device clock's pace, the SMS User Consent broadcast and its consent screen, media buttons, and the
 * package that installed the app.
 */
package app.qualetra.podcast;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.qualetra.podcast.audio.QualetraMediaService;

import com.getcapacitor.MessageHandler;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowWebView;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebLayer extends ExternalResource {

    /**
     * Device time of one step; each step also waits as long in real time, since background threads
     * (downloads, ExoPlayer's audio position) go by real time.
     */
    private static final long STEP_MS = 50;

    /** Records every script that the app's WebView is asked to run (ShadowWebView keeps only the last). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * The audio output: plays the frames written to it at the device clock's pace and takes at most
     * half a second ahead (Robolectric's AudioTrack takes and "plays" everything at once).
     */
    @Implements(AudioTrack.class)
    public static class PacedAudioTrack extends ShadowAudioTrack {
        @RealObject
        private AudioTrack track;
        private long headFrames = 0;
        /** Device uptime since when the head moves; -1 while paused or stopped. */
        private long movingSince = -1;

        @Override
        @Implementation
        protected int getPlaybackHeadPosition() {
            long now = SystemClock.uptimeMillis();
            if (movingSince >= 0) {
                headFrames = Math.min(super.getPlaybackHeadPosition(),
                    headFrames + (now - movingSince) * track.getSampleRate() / 1000);
                movingSince = now;
            }
            return (int) headFrames;
        }

        @Override
        @Implementation
        protected int native_write_native_bytes(ByteBuffer data, int offset, int size, int format, boolean blocking) {
            int frameSize = track.getChannelCount() * 2; // 16-bit PCM, as ExoPlayer writes it
            long room = (track.getSampleRate() / 2 - (super.getPlaybackHeadPosition() - getPlaybackHeadPosition())) * frameSize;
            return room <= 0 ? 0 : super.native_write_native_bytes(data, offset, (int) Math.min(size, room), format, blocking);
        }

        @Override
        @Implementation
        protected void play() {
            super.play();
            movingSince = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void pause() {
            getPlaybackHeadPosition();
            movingSince = -1;
            reflector(AudioTrackReflector.class, track).pause();
        }

        @Override
        @Implementation
        protected void flush() {
            super.flush();
            headFrames = 0;
        }
    }

    @ForType(AudioTrack.class)
    interface AudioTrackReflector {
        @Direct
        void pause();
    }

    /** The playback service that this start created. */
    private ServiceController<QualetraMediaService> service;

    public MainActivity activity;
    /** Everything the app sent to the web layer and every activity it started, in order. */
    public final List<String> log = new ArrayList<>();
    /** What the bridge sent back to the web layer, parsed, in order. */
    private final List<JSONObject> messages = new ArrayList<>();
    /** The activities that the app started, in order. */
    public final List<Intent> started = new ArrayList<>();
    private MessageHandler handler;
    private int scriptsRead = 0;
    private int nextCallbackId = 0;
    private int serviceStarts = 0;

    /** Starts the app; as a JUnit rule, before each test. */
    @Override
    public void before() {
        RecordingWebView.scripts.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        step();
    }

    /**
     * Destroys the playback service, as the system does when the app goes; its media session must
     * not outlive the test, since Media3 keeps sessions in a static registry.
     */
    @Override
    public void after() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Posts one call as Capacitor's JavaScript does and answers its callbackId. */
    public String post(String pluginId, String methodName, String options) {
        String callbackId = String.valueOf(++nextCallbackId);
        try {
            JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", new JSONObject(options.isEmpty() ? "{}" : options));
            handler.postMessage(message.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Options are not JSON: " + options, e);
        }
        return callbackId;
    }

    /** Posts one call and runs the device until its first answer, at most 30 s of device time. */
    public JSONObject call(String pluginId, String methodName, String options) {
        List<JSONObject> answers = await(post(pluginId, methodName, options), 30_000);
        if (answers.isEmpty()) {
            throw new AssertionError(pluginId + "." + methodName + " gave no answer");
        }
        return answers.get(0);
    }

    /** Runs the device until a callbackId has an answer, at most the given device time. */
    public List<JSONObject> await(String callbackId, long maxMillis) {
        for (long t = 0; t < maxMillis && answers(callbackId).isEmpty(); t += STEP_MS) {
            step();
        }
        return answers(callbackId);
    }

    /** Adds a listener for a plugin's event; its events come back under the returned callbackId. */
    public String listen(String pluginId, String eventName) {
        String callbackId = post(pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
        step();
        return callbackId;
    }

    /** The messages sent back for a callbackId, in order. */
    public List<JSONObject> answers(String callbackId) {
        List<JSONObject> answers = new ArrayList<>();
        for (JSONObject message : messages) {
            if (callbackId.equals(message.optString("callbackId"))) {
                answers.add(message);
            }
        }
        return answers;
    }

    /** Runs the device for the given device time. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += STEP_MS) {
            step();
        }
    }

    /**
     * The SMS User Consent broadcast from Play services, which holds its send permission, then the
     * consent screen answering with the message.
     */
    public void sms(String message, int resultCode) {
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT");
        Intent retrieved = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        Bundle extras = new Bundle();
        extras.putParcelable(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        extras.putParcelable(SmsRetriever.EXTRA_CONSENT_INTENT, consent);
        retrieved.putExtras(extras);
        activity.sendBroadcast(retrieved, SmsRetriever.SEND_PERMISSION);
        step();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        if (screen != null) {
            Intent answer = new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
            shadowOf(activity).receiveResult(screen.intent, resultCode, answer);
            step();
        }
    }

    /** A media button delivered to the playback service, as a headset or the lock screen does. */
    public void key(String keyCodeName) {
        int keyCode = KeyEvent.keyCodeFromString(keyCodeName);
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        service.withIntent(intent).startCommand(0, ++serviceStarts);
        step();
    }

    /** Sets the package that installed the app; null for none. */
    public static void installer(String packageName) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setInstallSourceInfo("app.qualetra.podcast", packageName, packageName);
    }

    private void step() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        startRequestedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        startRequestedServices();
        while (scriptsRead < RecordingWebView.scripts.size()) {
            String script = RecordingWebView.scripts.get(scriptsRead++);
            String prefix = "window.Capacitor.fromNative(";
            if (!script.startsWith(prefix)) {
                log.add("script: " + script);
                continue;
            }
            String message = script.substring(prefix.length(), script.length() - 1);
            log.add("bridge: " + message);
            try {
                messages.add(new JSONObject(message));
            } catch (JSONException e) {
                throw new IllegalStateException("The bridge sent no JSON: " + message, e);
            }
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(intent);
            log.add("activity: action=" + intent.getAction() + " data=" + intent.getData()
                + " package=" + intent.getPackage() + " type=" + intent.getType());
        }
    }

    /** Creates the playback service on its first start and hands it each later start. */
    private void startRequestedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(QualetraMediaService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++serviceStarts);
        }
    }
}
