/*
 * Runs podcast audio in a background Media3 session that drives the notification, the lockscreen
 * and external controllers, and reports playback to one static listener. A single ExoPlayer is
 * wrapped in a ForwardingPlayer that turns previous/next into 15-second back and 30-second forward
 * seeks and re-prepares after an error before it plays. Player callbacks and a 500 ms main-looper
 * loop push progress events, save the current episode's position to one SharedPreferences slot and
 * check a sleep-timer deadline. Callers reach the running service through getInstance(), which is
 * only non-null between onCreate and onDestroy, and start an episode with playMedia.
 */
package app.qualetra.podcast.audio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.CommandButton;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaNotification;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;

import app.qualetra.podcast.MainActivity;
import app.qualetra.podcast.R;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;

/** A Media3 session service with lockscreen/notification controls and player recovery. */
public class QualetraMediaService extends MediaSessionService {
    /**
     * Channel id shared by the channel created in createNotificationChannel and the notification
     * provider, so the channel must exist before the session posts its notification.
     */
    public static final String PLAYBACK_CHANNEL_ID = "qualetra_playback_channel";
    /**
     * Custom session actions that back the extra layout buttons; onCustomCommand matches on these
     * exact strings, so changing one here changes what that handler accepts.
     */
    private static final String ACTION_SEEK_BACK = "app.qualetra.podcast.SEEK_BACK_15";
    private static final String ACTION_SEEK_FORWARD = "app.qualetra.podcast.SEEK_FORWARD_30";

    /**
     * Keys of a single-slot store: only one episode's position is kept at a time, and a new save
     * overwrites the previous episode's entry.
     */
    private static final String PREFS_NAME = "qualetra_playback_state";
    private static final String PREF_EPISODE_ID = "episode_id";
    private static final String PREF_POSITION_MS = "position_ms";
    private static final String PREF_DURATION_MS = "duration_ms";
    private static final String PREF_SAVED_AT = "saved_at";
    /**
     * How often, in elapsedRealtime milliseconds, the progress loop writes position and listening
     * time while playing; progress events are sent every 500 ms regardless.
     */
    private static final long PERSIST_INTERVAL_MS = 5_000L;

    /**
     * Receives state snapshots, errors, end-of-audio and sleep-timer expiry; the service's own
     * calls come from player callbacks and the main-looper handler.
     */
    public interface PlaybackEventListener {
        void onPlaybackStateChanged(
            String episodeId,
            boolean isPlaying,
            boolean playWhenReady,
            int playbackState,
            long positionMs,
            long durationMs,
            long bufferedMs
        );

        /**
         * The message falls back to a fixed English text when the PlaybackException has none.
         */
        void onError(String episodeId, String message);

        /**
         * Fired on STATE_ENDED after the saved position for that episode has been cleared, so a
         * finished episode does not resume near its end.
         */
        void onAudioEnded(String episodeId);

        /**
         * Fired once when the deadline passes, after the timer is reset and playback paused.
         */
        void onSleepTimerEnded();
    }

    /**
     * Null once onDestroy releases it, which is why every public method checks it first.
     */
    private ExoPlayer player;
    private MediaSession mediaSession;
    /**
     * Static so bridge code outside the service can reach the running instance; cleared in
     * onDestroy.
     */
    private static QualetraMediaService instance;
    /**
     * Static and independent of the instance, so a listener set before the service starts is kept
     * and used once it runs.
     */
    private static PlaybackEventListener eventListener;

    /**
     * Main-looper handler that runs both the progress loop and the sleep timer, so they never run
     * concurrently with each other or with player callbacks.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so removeCallbacks can cancel exactly the pending sleep check.
     */
    private final Runnable sleepRunnable = this::checkSleepTimer;
    /**
     * Self-reposting loop started by startProgressTracker; it stops by itself on the first tick
     * that finds the player not playing.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked first, even when the loop is about to stop, so an overdue timer is handled
            // on any tick.
            checkSleepTimer();
            // Clearing the flag here lets the next onIsPlayingChanged(true) start a fresh loop
            // instead of being blocked by the guard.
            if (player == null || !player.isPlaying()) {
                isProgressRunning = false;
                return;
            }

            notifyProgress();
            // After playMedia sets lastPersistAt to 0 the first tick saves at once; later saves
            // follow every 5 s, e.g. ticks at 5.0 s and 10.0 s after the last write.
            if (SystemClock.elapsedRealtime() - lastPersistAt >= PERSIST_INTERVAL_MS) {
                persistProgress();
                listeningMeter.persist();
            }
            // Half-second cadence for position updates to the listener.
            progressHandler.postDelayed(this, 500);
        }
    };

    /**
     * Guard that keeps startProgressTracker from posting a second copy of the loop.
     */
    private boolean isProgressRunning = false;
    /**
     * Id supplied by playMedia; stays null until the first call, and persistProgress writes
     * nothing while it is null.
     */
    private String currentEpisodeId = null;
    /**
     * Last positive position seen while not idle; used as a fallback when an idle or failed player
     * reports 0.
     */
    private long lastKnownPositionMs = 0L;
    /**
     * elapsedRealtime of the last successful save; unchanged when persistProgress returns early,
     * so the next tick retries.
     */
    private long lastPersistAt = 0L;
    private ListeningMeter listeningMeter;
    /**
     * elapsedRealtime at which playback must pause; 0 means no timer is set.
     */
    private long sleepDeadline = 0L;

    /**
     * Channels exist only from API 26, so older devices return early and post without one.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Low importance keeps the ongoing playback notification silent.
        NotificationChannel channel = new NotificationChannel(
            PLAYBACK_CHANNEL_ID,
            "پخش پادکست شنیفای",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("کنترل‌های پخش صدا در نوار اعلان و قفل صفحه");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onCreate() {
        // The base service must be created before the session and notification provider are set
        // up.
        super.onCreate();
        instance = this;
        // Meter is created before the player listener, which calls setPlaying on it from the first
        // state change.
        listeningMeter = new ListeningMeter(this);
        createNotificationChannel();

        // Speech content type plus media usage; passing true to setAudioAttributes makes ExoPlayer
        // request and handle audio focus itself.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .setUsage(C.USAGE_MEDIA)
            .build();

        // The seek increments set here are what seekBack and seekForward use everywhere in this
        // class, including previous/next and the custom buttons.
        player = new ExoPlayer.Builder(this)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .setSeekBackIncrementMs(15_000)
            .setSeekForwardIncrementMs(30_000)
            .build();

        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Meter is told first so listening time stops accruing before anything else runs.
                listeningMeter.setPlaying(isPlaying);
                if (isPlaying) {
                    startProgressTracker();
                } else {
                    // Saving on every stop of playback (pause, buffering stall, error) keeps the
                    // slot fresh even between 5 s loop ticks.
                    persistProgress();
                }
                notifyProgress();
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                // A pause request saves immediately, even if isPlaying has not yet changed.
                if (!playWhenReady) {
                    persistProgress();
                }
                notifyProgress();
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // Only the ended state clears progress; idle after an error keeps the saved
                // position for recovery.
                if (playbackState == Player.STATE_ENDED) {
                    clearPersistedProgress(currentEpisodeId);
                    if (eventListener != null) {
                        eventListener.onAudioEnded(currentEpisodeId);
                    }
                }
                notifyProgress();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Captured before persistProgress, because the failed player may report 0 once it
                // is idle.
                if (player != null) {
                    long positionMs = player.getCurrentPosition();
                    if (positionMs > 0) {
                        lastKnownPositionMs = positionMs;
                    }
                }
                // Saves with the fallback position so recovery and a later app start can resume at
                // this point.
                persistProgress();
                if (eventListener != null) {
                    eventListener.onError(
                        currentEpisodeId,
                        error.getMessage() != null ? error.getMessage() : "Playback error"
                    );
                }
                notifyProgress();
            }
        });

        // The provider uses a fixed notification id for every notification and the playback
        // channel; getMediaButtons is overridden to control which buttons appear and in what
        // order.
        MediaNotification.Provider notificationProvider =
            new DefaultMediaNotificationProvider(
                this,
                notification -> 1001,
                PLAYBACK_CHANNEL_ID,
                DefaultMediaNotificationProvider.DEFAULT_CHANNEL_NAME_RESOURCE_ID
            ) {
                // Ignores customLayout and always returns back, play/pause, forward.
                @Override
                protected ImmutableList<CommandButton> getMediaButtons(
                    MediaSession mediaSession,
                    Player.Commands playerCommands,
                    ImmutableList<CommandButton> customLayout,
                    boolean showPauseButton
                ) {
                    ImmutableList.Builder<CommandButton> buttons = new ImmutableList.Builder<>();

                    // Each button carries its index for the compact notification view, so the
                    // collapsed view shows back at 0, play/pause at 1, forward at 2.
                    Bundle back = new Bundle();
                    back.putInt(DefaultMediaNotificationProvider.COMMAND_KEY_COMPACT_VIEW_INDEX, 0);
                    buttons.add(new CommandButton.Builder()
                        .setPlayerCommand(Player.COMMAND_SEEK_BACK)
                        .setIconResId(R.drawable.ic_replay_15)
                        .setDisplayName("۱۵ ثانیه به عقب")
                        .setExtras(back)
                        .build());

                    Bundle toggle = new Bundle();
                    toggle.putInt(DefaultMediaNotificationProvider.COMMAND_KEY_COMPACT_VIEW_INDEX, 1);
                    // showPauseButton from the provider decides the icon and label, so the toggle
                    // shows pause while playback is requested and play otherwise.
                    buttons.add(new CommandButton.Builder()
                        .setPlayerCommand(Player.COMMAND_PLAY_PAUSE)
                        .setIconResId(showPauseButton
                            ? androidx.media3.session.R.drawable.media3_icon_pause
                            : androidx.media3.session.R.drawable.media3_icon_play)
                        .setDisplayName(showPauseButton ? "توقف موقت" : "پخش")
                        .setExtras(toggle)
                        .build());

                    Bundle forward = new Bundle();
                    forward.putInt(DefaultMediaNotificationProvider.COMMAND_KEY_COMPACT_VIEW_INDEX, 2);
                    buttons.add(new CommandButton.Builder()
                        .setPlayerCommand(Player.COMMAND_SEEK_FORWARD)
                        .setIconResId(R.drawable.ic_forward_30)
                        .setDisplayName("۳۰ ثانیه به جلو")
                        .setExtras(forward)
                        .build());
                    return buttons.build();
                }
            };
        // Must be set before the session is added, so the first notification already uses these
        // buttons.
        setMediaNotificationProvider(notificationProvider);

        // SINGLE_TOP with CLEAR_TOP brings back an existing MainActivity instead of stacking a new
        // one when the notification is tapped.
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with request code 0.
        PendingIntent sessionActivity = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Session-level commands behind the custom layout buttons; both are also granted to every
        // controller in onConnect, or their presses would be refused.
        SessionCommand seekBackCommand = new SessionCommand(ACTION_SEEK_BACK, Bundle.EMPTY);
        SessionCommand seekForwardCommand = new SessionCommand(ACTION_SEEK_FORWARD, Bundle.EMPTY);
        ImmutableList<CommandButton> customLayout = ImmutableList.of(
            new CommandButton.Builder()
                .setSessionCommand(seekBackCommand)
                .setIconResId(R.drawable.ic_replay_15)
                .setDisplayName("۱۵ ثانیه به عقب")
                .build(),
            new CommandButton.Builder()
                .setSessionCommand(seekForwardCommand)
                .setIconResId(R.drawable.ic_forward_30)
                .setDisplayName("۳۰ ثانیه به جلو")
                .build()
        );
        // Session-facing wrapper around the ExoPlayer; controllers talk to this, while the
        // service's own methods call the ExoPlayer directly.
        Player sessionPlayer = new ForwardingPlayer(player) {
            @Override
            public Player.Commands getAvailableCommands() {
                // Adds seek and previous/next commands even when the underlying player would not
                // offer them, such as previous/next with a single item, so system controls show
                // those buttons.
                return super.getAvailableCommands()
                    .buildUpon()
                    .add(COMMAND_SEEK_BACK)
                    .add(COMMAND_SEEK_FORWARD)
                    .add(COMMAND_SEEK_TO_PREVIOUS)
                    .add(COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                    .add(COMMAND_SEEK_TO_NEXT)
                    .add(COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                    .build();
            }

            @Override
            public boolean isCommandAvailable(int command) {
                // Must agree with getAvailableCommands, otherwise the session could list a command
                // yet still reject it.
                if (
                    command == COMMAND_SEEK_BACK
                        || command == COMMAND_SEEK_FORWARD
                        || command == COMMAND_SEEK_TO_PREVIOUS
                        || command == COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM
                        || command == COMMAND_SEEK_TO_NEXT
                        || command == COMMAND_SEEK_TO_NEXT_MEDIA_ITEM
                ) {
                    return true;
                }
                return super.isCommandAvailable(command);
            }

            // A play from any controller first re-prepares a failed or idle player at its last
            // known position.
            @Override
            public void play() {
                recoverPlayerIfNeeded();
                super.play();
            }

            // Only a request to start needs recovery; a pause passes straight through.
            @Override
            public void setPlayWhenReady(boolean playWhenReady) {
                if (playWhenReady) {
                    recoverPlayerIfNeeded();
                }
                super.setPlayWhenReady(playWhenReady);
            }

            // Previous/next are remapped to the configured 15 s back and 30 s forward seeks
            // instead of changing items.
            @Override
            public void seekToPrevious() {
                seekBack();
            }

            @Override
            public void seekToPreviousMediaItem() {
                seekBack();
            }

            @Override
            public void seekToNext() {
                seekForward();
            }

            @Override
            public void seekToNextMediaItem() {
                seekForward();
            }
        };

        // The same customLayout list is applied at build time, per connection and per controller
        // after connecting.
        mediaSession = new MediaSession.Builder(this, sessionPlayer)
            .setSessionActivity(sessionActivity)
            .setCustomLayout(customLayout)
            .setCallback(new MediaSession.Callback() {
                @Override
                public MediaSession.ConnectionResult onConnect(
                    MediaSession session,
                    MediaSession.ControllerInfo controller
                ) {
                    // Base commands granted to every controller; anything not listed here is
                    // unavailable to that controller even if the player supports it.
                    Player.Commands.Builder commands = new Player.Commands.Builder()
                        .add(Player.COMMAND_PLAY_PAUSE)
                        .add(Player.COMMAND_PREPARE)
                        .add(Player.COMMAND_SEEK_BACK)
                        .add(Player.COMMAND_SEEK_FORWARD)
                        .add(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                        .add(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)
                        .add(Player.COMMAND_GET_TIMELINE)
                        .add(Player.COMMAND_GET_METADATA);
                    // The notification controller gets no previous/next, so its buttons stay
                    // exactly those built in getMediaButtons.
                    if (!session.isMediaNotificationController(controller)) {
                        // Previous/next are offered to other controllers and routed to the
                        // podcast seek handler.
                        commands.add(Player.COMMAND_SEEK_TO_PREVIOUS)
                            .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                            .add(Player.COMMAND_SEEK_TO_NEXT)
                            .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM);
                    }
                    // Default session commands are extended with the two seek actions so
                    // onCustomCommand receives them.
                    return new MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                        .setAvailablePlayerCommands(commands.build())
                        .setAvailableSessionCommands(
                            MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS
                                .buildUpon()
                                .add(seekBackCommand)
                                .add(seekForwardCommand)
                                .build()
                        )
                        .setCustomLayout(customLayout)
                        .build();
                }

                @Override
                public void onPostConnect(
                    MediaSession session,
                    MediaSession.ControllerInfo controller
                ) {
                    // Pushes the layout to each controller after connection, in addition to the
                    // layout in the ConnectionResult.
                    session.setCustomLayout(controller, customLayout);
                }

                @Override
                public ListenableFuture<SessionResult> onCustomCommand(
                    MediaSession session,
                    MediaSession.ControllerInfo controller,
                    SessionCommand customCommand,
                    Bundle args
                ) {
                    // Any other custom action is answered with RESULT_ERROR_NOT_SUPPORTED.
                    if (ACTION_SEEK_BACK.equals(customCommand.customAction)) {
                        seekByButton(false);
                        return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
                    }
                    if (ACTION_SEEK_FORWARD.equals(customCommand.customAction)) {
                        seekByButton(true);
                        return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
                    }
                    return Futures.immediateFuture(
                        new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED)
                    );
                }

                @Override
                public boolean onMediaButtonEvent(
                    MediaSession session,
                    MediaSession.ControllerInfo controller,
                    Intent intent
                ) {
                    // Headset and hardware key intents arrive here; only skip and next/previous
                    // keys are handled.
                    KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (event == null) return false;
                    int keyCode = event.getKeyCode();
                    // Skip-forward and next share one 30 s seek; skip-back and previous share one
                    // 15 s seek.
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD
                        || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                        seekByButton(true);
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD
                        || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                        seekByButton(false);
                        return true;
                    }
                    // Returning false leaves every other key, such as play/pause, to the session's
                    // default handling.
                    return false;
                }

                // Called before the session runs a controller's player command; the returned code
                // decides whether the session carries it out.
                @Override
                public int onPlayerCommandRequest(
                    MediaSession session,
                    MediaSession.ControllerInfo controller,
                    int playerCommand
                ) {
                    // Previous/next are handled here as seeks and skipped by the session.
                    if (playerCommand == Player.COMMAND_SEEK_TO_PREVIOUS
                        || playerCommand == Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM) {
                        if (player != null) {
                            // With the 15 s increment, a position of 100 000 ms moves to 85 000
                            // ms; notifyProgress reports it at once instead of waiting for the
                            // next loop tick.
                            player.seekBack();
                            notifyProgress();
                        }
                        return SessionResult.RESULT_INFO_SKIPPED;
                    }
                    if (playerCommand == Player.COMMAND_SEEK_TO_NEXT
                        || playerCommand == Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM) {
                        if (player != null) {
                            player.seekForward();
                            notifyProgress();
                        }
                        return SessionResult.RESULT_INFO_SKIPPED;
                    }
                    // All remaining commands are allowed through unchanged.
                    return SessionResult.RESULT_SUCCESS;
                }
            })
            .build();
        // Sets the session-wide layout for controllers that read it without a per-controller
        // value.
        mediaSession.setCustomLayout(customLayout);

        // Registers the session with the service so it is returned from onGetSession and its
        // notification is managed.
        addSession(mediaSession);
    }

    /**
     * Shared by custom commands and media keys; notifyProgress pushes the new position
     * immediately, even while paused when the loop is stopped.
     */
    private void seekByButton(boolean forward) {
        if (player == null) return;
        if (forward) {
            player.seekForward();
        } else {
            player.seekBack();
        }
        notifyProgress();
    }

    /**
     * Posting only when not already running keeps a single loop, so repeated play events never
     * double the tick rate.
     */
    private void startProgressTracker() {
        if (!isProgressRunning) {
            isProgressRunning = true;
            progressHandler.post(progressRunnable);
        }
    }

    /**
     * Public so bridge code can request a snapshot on demand; it also refreshes
     * lastKnownPositionMs before checking for a listener.
     */
    public void notifyProgress() {
        if (player == null) return;
        // Negative positions are clamped to 0 before being reported.
        long currentPosition = Math.max(0, player.getCurrentPosition());
        long duration = safeDuration();
        long bufferedPosition = Math.max(0, player.getBufferedPosition());
        // Idle after an error or stop can report 0, so only a positive position from a non-idle
        // player replaces the fallback.
        if (player.getPlaybackState() != Player.STATE_IDLE && currentPosition > 0) {
            lastKnownPositionMs = currentPosition;
        }

        // The fallback position is still refreshed when no listener is set.
        if (eventListener == null) return;
        eventListener.onPlaybackStateChanged(
            currentEpisodeId,
            player.isPlaying(),
            player.getPlayWhenReady(),
            player.getPlaybackState(),
            currentPosition,
            duration,
            bufferedPosition
        );
    }

    /**
     * Returns 0 while the duration is unknown, so listeners and saved data never see C.TIME_UNSET.
     */
    private long safeDuration() {
        if (player == null) return 0;
        long duration = player.getDuration();
        return duration == C.TIME_UNSET ? 0 : Math.max(0, duration);
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Saves position, duration and a wall-clock time under the current episode id, replacing
     * whatever episode was stored before.
     */
    private void persistProgress() {
        if (player == null || currentEpisodeId == null) return;
        // No item or an ended episode means nothing to resume, so the slot is left as it is.
        if (player.getMediaItemCount() == 0 || player.getPlaybackState() == Player.STATE_ENDED) return;

        long positionMs = player.getCurrentPosition();
        // When idle or at 0 the larger of the reported and last known positions is used, e.g. an
        // idle player at 0 with 120 000 ms last known saves 120 000 ms.
        if (player.getPlaybackState() == Player.STATE_IDLE || positionMs <= 0) {
            positionMs = Math.max(positionMs, lastKnownPositionMs);
        }
        // A zero position is never written, so an earlier non-zero save is not wiped out by a
        // fresh start.
        if (positionMs <= 0) return;

        // lastPersistAt uses elapsedRealtime for the interval check, while PREF_SAVED_AT stores
        // wall-clock time for readers.
        lastPersistAt = SystemClock.elapsedRealtime();
        prefs().edit()
            .putString(PREF_EPISODE_ID, currentEpisodeId)
            .putLong(PREF_POSITION_MS, positionMs)
            .putLong(PREF_DURATION_MS, safeDuration())
            .putLong(PREF_SAVED_AT, System.currentTimeMillis())
            .apply();
    }

    /**
     * Clears the slot only when it belongs to the given episode, so ending one episode never
     * erases another's saved position.
     */
    private void clearPersistedProgress(String episodeId) {
        if (episodeId == null) return;
        SharedPreferences preferences = prefs();
        // Null episode ids never match, because equals on a non-null id returns false for null.
        if (episodeId.equals(preferences.getString(PREF_EPISODE_ID, null))) {
            preferences.edit()
                .remove(PREF_EPISODE_ID)
                .remove(PREF_POSITION_MS)
                .remove(PREF_DURATION_MS)
                .remove(PREF_SAVED_AT)
                .apply();
        }
    }

    /**
     * Static so callers can read saved progress without a running service; returns null unless the
     * slot holds this episode with a positive position.
     */
    public static Map<String, Object> readPersistedProgress(Context context, String episodeId) {
        if (context == null || episodeId == null) {
            return null;
        }
        SharedPreferences preferences =
            context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String storedEpisodeId = preferences.getString(PREF_EPISODE_ID, null);
        // The slot holds only one episode, so any other id gets null even if it was played
        // earlier.
        if (!episodeId.equals(storedEpisodeId)) {
            return null;
        }

        // Duration and savedAt default to 0 when missing; only the position must be positive.
        long positionMs = preferences.getLong(PREF_POSITION_MS, 0);
        if (positionMs <= 0) {
            return null;
        }

        Map<String, Object> result = new HashMap<>();
        result.put("positionMs", positionMs);
        result.put("durationMs", preferences.getLong(PREF_DURATION_MS, 0));
        result.put("savedAt", preferences.getLong(PREF_SAVED_AT, 0));
        return result;
    }

    /**
     * Re-prepares a player that is idle or holds an error, then restores the position if preparing
     * lost it.
     */
    private void recoverPlayerIfNeeded() {
        if (player == null || player.getMediaItemCount() == 0) return;
        // An error usually leaves the player idle, but both are checked so either state triggers
        // recovery.
        boolean needsRecovery =
            player.getPlaybackState() == Player.STATE_IDLE
                || player.getPlayerError() != null;
        if (!needsRecovery) return;

        // The larger of the two positions is used because the failed player may report 0.
        long recoveryPosition = Math.max(player.getCurrentPosition(), lastKnownPositionMs);
        player.prepare();
        // A 2 000 ms tolerance avoids a needless seek, e.g. target 60 000 with the player at 59
        // 500 stays put, while a player back at 0 seeks to 60 000.
        if (recoveryPosition > 0 && player.getCurrentPosition() < recoveryPosition - 2_000) {
            player.seekTo(recoveryPosition);
        }
    }

    /**
     * Restarts the timer from now; a zero or negative duration cancels it.
     */
    public void setSleepTimer(long durationMs) {
        // Clearing first means a later return on non-positive input leaves no timer active.
        sleepDeadline = 0;
        progressHandler.removeCallbacks(sleepRunnable);
        if (durationMs <= 0) return;
        // The deadline uses elapsedRealtime, which counts deep sleep, while the Handler delay does
        // not; checkSleepTimer re-posts if the delayed run fires before the deadline.
        sleepDeadline = SystemClock.elapsedRealtime() + durationMs;
        progressHandler.postDelayed(sleepRunnable, durationMs);
    }



    /**
     * Runs from sleepRunnable and from every progress tick; returns at once when no timer is set.
     */
    private void checkSleepTimer() {
        if (sleepDeadline == 0) return;

        long remaining = sleepDeadline - SystemClock.elapsedRealtime();
        if (remaining > 0) {
            // Not due yet: re-post for the remaining time.
            progressHandler.removeCallbacks(sleepRunnable);
            progressHandler.postDelayed(sleepRunnable, remaining);
            return;
        }

        // Resetting before pausing ensures the pause, which stops the loop, cannot trigger this
        // expiry a second time.
        setSleepTimer(0);
        // Only pauses if playback is requested; the listener is notified either way.
        if (player != null && player.getPlayWhenReady()) {
            player.pause();
        }
        if (eventListener != null) {
            eventListener.onSleepTimerEnded();
        }
    }

    /**
     * Public hook for callers to flush the listening meter outside the 5 s loop.
     */
    public void persistListening() {
        if (listeningMeter != null) listeningMeter.persist();
    }

    /**
     * Replaces the current item with one episode and starts it; the outgoing episode's position is
     * saved first under its own id.
     */
    public void playMedia(
        String uri,
        String title,
        String artist,
        String album,
        String artworkUri,
        long startPositionMs,
        String episodeId,
        String userId
    ) {
        if (player == null) return;
        // The meter learns the new user and episode before playback changes.
        listeningMeter.setSource(userId, episodeId);
        // Must run before currentEpisodeId changes, otherwise the old position would be saved
        // under the new episode id.
        persistProgress();
        currentEpisodeId = episodeId;
        // Seeds the fallback with the start position, so an early error still saves and recovers
        // to it; negative starts become 0.
        lastKnownPositionMs = Math.max(0, startPositionMs);
        // Zero forces the first loop tick to save right away.
        lastPersistAt = 0;

        // Missing title, artist or album fall back to fixed display strings so the notification
        // always has text.
        MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder()
            .setTitle(title != null ? title : "اپیزود پادکست")
            .setArtist(artist != null ? artist : "شنیفای")
            .setAlbumTitle(album != null ? album : "شنیفای")
            .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE);
        if (artworkUri != null && !artworkUri.isEmpty()) {
            // A bad artwork value is skipped, and the episode plays without an artwork URI.
            try {
                metadataBuilder.setArtworkUri(Uri.parse(artworkUri));
            } catch (Exception ignored) {}
        }
        MediaMetadata metadata = metadataBuilder.build();

        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
            .setUri(uri)
            .setMediaMetadata(metadata);

        // Hint the HLS MIME type for .m3u8 streams.
        if (uri != null && uri.contains(".m3u8")) {
            mediaItemBuilder.setMimeType("application/x-mpegURL");
        }

        MediaItem mediaItem = mediaItemBuilder.build();

        // A positive start position is passed with the item, so playback begins there without a
        // separate seek.
        if (startPositionMs > 0) {
            player.setMediaItem(mediaItem, startPositionMs);
        } else {
            player.setMediaItem(mediaItem);
        }
        // prepare then play starts loading and playback; the listener then starts the progress
        // loop through onIsPlayingChanged.
        player.prepare();
        player.play();

        // Load the artwork in the background and embed it in the current item's metadata.
        if (artworkUri != null && !artworkUri.isEmpty()) {
            // Artwork is fetched and decoded off the main thread; errors are dropped, leaving the
            // item without embedded artwork.
            new Thread(() -> {
                try {
                    byte[] imageBytes = loadArtworkBytes(artworkUri);
                    if (imageBytes != null && imageBytes.length > 0) {
                        // The update runs on the main looper, the thread the player was created
                        // on.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (player != null && player.getCurrentMediaItem() != null) {
                                MediaItem currentItem = player.getCurrentMediaItem();
                                // Matching the item's URI keeps late artwork from being attached
                                // to a different episode that started in the meantime.
                                if (currentItem.localConfiguration != null &&
                                    uri.equals(currentItem.localConfiguration.uri.toString())) {
                                    
                                    MediaMetadata streamingMetadata = currentItem.mediaMetadata
                                        .buildUpon()
                                        .setArtworkData(imageBytes, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                                        .build();
                                        
                                    MediaItem updatedItem = currentItem
                                        .buildUpon()
                                        .setMediaMetadata(streamingMetadata)
                                        .build();
                                        
                                    // Replacing the item in place attaches the image bytes to its
                                    // metadata without restarting playback.
                                    player.replaceMediaItem(player.getCurrentMediaItemIndex(), updatedItem);
                                }
                            }
                        });
                    }
                } catch (Exception ignored) {}
            }).start();
        }
    }


    /**
     * Loads an image from a file URI, an embedded-file URL, an absolute path or HTTP(S), and
     * returns it as JPEG bytes no larger than 512 px on each side, or null.
     */
    private byte[] loadArtworkBytes(String srcUri) {
        try {
            android.graphics.Bitmap bitmap = null;
            if (srcUri.startsWith("file://")) {
                String path = Uri.parse(srcUri).getPath();
                if (path != null) {
                    bitmap = android.graphics.BitmapFactory.decodeFile(path);
                }
            } else if (srcUri.contains("/_capacitor_file_")) {
                String path = srcUri.substring(srcUri.indexOf("/_capacitor_file_") + 17);
                bitmap = android.graphics.BitmapFactory.decodeFile(path);
            } else if (srcUri.startsWith("/")) {
                bitmap = android.graphics.BitmapFactory.decodeFile(srcUri);
            } else if (srcUri.startsWith("http://") || srcUri.startsWith("https://")) {
                java.net.URL url = new java.net.URL(srcUri);
                java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();

                // Six-second connect and read timeouts keep the worker thread from waiting
                // indefinitely.
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                connection.setDoInput(true);
                connection.connect();
                try (java.io.InputStream inputStream = connection.getInputStream()) {
                    bitmap = android.graphics.BitmapFactory.decodeStream(inputStream);
                } finally {
                    connection.disconnect();
                }
            }

            // A null bitmap, from a missing file or undecodable data, falls through to return
            // null.
            if (bitmap != null) {
                // Downscale to fit within 512x512
                int targetSize = 512;
                // Only images larger than 512 px on either side are scaled; smaller ones are left
                // as they are.
                if (bitmap.getWidth() > targetSize || bitmap.getHeight() > targetSize) {
                    // The smaller ratio keeps the aspect ratio, e.g. 1024x768 gives min(0.5,
                    // 0.667) = 0.5 and becomes 512x384.
                    float scale = Math.min(
                        (float) targetSize / bitmap.getWidth(),
                        (float) targetSize / bitmap.getHeight()
                    );
                    int newWidth = Math.round(bitmap.getWidth() * scale);
                    int newHeight = Math.round(bitmap.getHeight() * scale);
                    bitmap = android.graphics.Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                }

                java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
                // JPEG at quality 85 for the embedded artwork bytes.
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, stream);
                return stream.toByteArray();
            }
        } catch (Exception ignored) {}
        // Reached on any exception or unsupported source, so callers only need a null-or-empty
        // check.
        return null;
    }

    /**
     * Does nothing when already paused, so no extra state events are produced.
     */
    public void pauseMedia() {
        if (player != null && player.getPlayWhenReady()) {
            player.pause();
        }
    }

    /**
     * Returns false only when there is no player or no item; otherwise it recovers if needed,
     * starts playback and reports state.
     */
    public boolean resumeMedia() {
        if (player == null || player.getMediaItemCount() == 0) return false;
        recoverPlayerIfNeeded();
        // An ended episode starts again from its beginning, even if playWhenReady is still true.
        if (!player.getPlayWhenReady() || player.getPlaybackState() == Player.STATE_ENDED) {
            if (player.getPlaybackState() == Player.STATE_ENDED) {
                seekTo(0);
            }
            player.play();
        }
        notifyProgress();
        return true;
    }

    /**
     * The target becomes the fallback position at once, so a save right after the seek uses it
     * even before the player reports it.
     */
    public void seekTo(long positionMs) {
        if (player != null) {
            player.seekTo(positionMs);
            // Negative targets are stored as 0 in the fallback.
            lastKnownPositionMs = Math.max(0, positionMs);
            notifyProgress();
        }
    }



    /**
     * Changes speed only; passes the value straight to PlaybackParameters.
     */
    public void setPlaybackSpeed(float speed) {
        if (player != null) {
            player.setPlaybackParameters(new PlaybackParameters(speed));
        }
    }

    /**
     * Snapshot for callers polling state; the keys match in both branches so readers see the same
     * shape with or without a player.
     */
    public Map<String, Object> getStatus() {
        Map<String, Object> status = new HashMap<>();

        // Without a player the snapshot reports idle and empty with zero times.
        if (player == null) {
            status.put("isPlaying", false);
            status.put("playWhenReady", false);
            status.put("playbackState", Player.STATE_IDLE);
            status.put("hasMedia", false);
            status.put("hasError", false);
            status.put("episodeId", null);
            status.put("currentPosition", 0L);
            status.put("duration", 0L);
            status.put("bufferedPosition", 0L);
            return status;
        }

        // Positions are clamped to 0 as in notifyProgress, and duration uses safeDuration, so
        // unknown values read as 0.
        long position = Math.max(0, player.getCurrentPosition());
        long buffered = Math.max(0, player.getBufferedPosition());

        status.put("isPlaying", player.isPlaying());
        status.put("playWhenReady", player.getPlayWhenReady());
        status.put("playbackState", player.getPlaybackState());
        status.put("hasMedia", player.getMediaItemCount() > 0);
        status.put("hasError", player.getPlayerError() != null);
        status.put("episodeId", currentEpisodeId);
        status.put("currentPosition", position);
        status.put("duration", safeDuration());
        status.put("bufferedPosition", buffered);

        return status;
    }

    /**
     * The base class still runs first so it can process the incoming intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Not sticky: the system does not restart the service after its process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Saves the position when the app's task is removed, since the process may end soon after.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        persistProgress();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Teardown order matters: timers and meter stop first, then the position is saved while the
     * player still exists, then the player and session are released.
     */
    @Override
    public void onDestroy() {
        // Cancelling the sleep check first keeps it from pausing a player that is about to be
        // released.
        progressHandler.removeCallbacks(sleepRunnable);
        if (listeningMeter != null) listeningMeter.setPlaying(false);
        // Needs the live player, so it must come before release.
        persistProgress();
        progressHandler.removeCallbacks(progressRunnable);

        // Nulling the reference makes every public method a no-op after destruction.
        if (player != null) {
            player.release();
            player = null;
        }

        // The session is detached from the service before its own release.
        if (mediaSession != null) {
            removeSession(mediaSession);
            mediaSession.release();
            mediaSession = null;
        }

        // Clearing the static reference tells callers through getInstance that the service is
        // gone.
        instance = null;
        super.onDestroy();
    }

    /**
     * Every controller receives the same single session.
     */
    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return mediaSession;
    }

    /**
     * Null before onCreate and after onDestroy, so callers must check before use.
     */
    public static QualetraMediaService getInstance() {
        return instance;
    }

    /**
     * Holds one listener at a time; a new call replaces the previous one, and null stops all
     * events.
     */
    public static void setEventListener(PlaybackEventListener listener) {
        eventListener = listener;
    }
}
