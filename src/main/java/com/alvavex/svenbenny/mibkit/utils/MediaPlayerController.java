/*
 * Wraps one MediaPlayer at a time that plays a Uri on the music stream, preparing http and https
 * sources asynchronously and all others before open returns. Player callbacks go through internal
 * wrappers that update state and then forward to the public listener fields and the
 * PlaybackListener. Calls made before preparation are remembered in autoStart and seekPosition and
 * applied in onMediaPrepared. release tears the player down and is reached from open, stop,
 * completion and unhandled errors, so the getters return 0 or false afterwards. State can be saved
 * per id into a shared Bundle or as a standalone Bundle, and restoring calls open again.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Surface;

import java.io.IOException;

/**
 * Class for work with sound
 */

public class MediaPlayerController {

    private static String TAG = "p";
    public static int DEFAULT_ID = -1;

    /**
     * Part of every saveInstanceState key, so controllers with different ids can keep their state
     * in one Bundle without clashing.
     */
    private int id = DEFAULT_ID;

    /**
     * Cleared by release, so it is null after stop, completion or a failed open.
     */
    protected Uri uri;

    protected final Context context;
    /**
     * Zero means no session yet: the first open records the new player's session and later opens
     * attach their players to it, since release never clears it.
     */
    public int audioSessionId;
    /**
     * True only between onMediaPrepared and the next release; start, pause, stop, seekTo and the
     * getters branch on it instead of touching the player.
     */
    public boolean prepared;
    private boolean looping;
    /**
     * A pending start request: set by start before preparation, cleared by pause or stop before
     * preparation, and consumed once by onMediaPrepared.
     */
    private boolean autoStart;
    public int bufferPercent;

    protected MediaPlayer player;

    /**
     * The listener fields are read when each callback fires, so they can be changed after open;
     * for local sources preparation finishes inside open, so preparedListener must be set before
     * open to be called.
     */
    public MediaPlayer.OnCompletionListener completionListener;
    public MediaPlayer.OnBufferingUpdateListener bufferingListener;
    public MediaPlayer.OnErrorListener errorListener;
    public MediaPlayer.OnInfoListener infoListener;
    public MediaPlayer.OnVideoSizeChangedListener videoSizeListener;
    public MediaPlayer.OnPreparedListener preparedListener;
    public PlaybackListener playbackListener;
    /**
     * Pending seek in milliseconds, applied and zeroed in onMediaPrepared.
     */
    private int seekPosition;
    /**
     * When true, every start on a prepared player first seeks to 0, so resuming after a pause
     * plays from the beginning.
     */
    private boolean restartOnToggle;
    /**
     * Kept so a surface given before preparation is attached when the next player is prepared.
     */
    private Surface surface;

    /**
     * onStart comes from start and from the autoStart path in onMediaPrepared, onPause from pause,
     * and onStop only from stop on a prepared player; completion and release call none of them.
     */
    public interface PlaybackListener {
        void onStart(MediaPlayerController controller);

        void onStop(MediaPlayerController controller);

        void onPause(MediaPlayerController controller);
    }


    public MediaPlayerController(Context context, int id) {
        this.id = id;
        prepared = false;
        uri = null;
        looping = false;
        autoStart = false;
        seekPosition = 0;
        // The application context is kept instead of the passed one, so the controller holds no
        // reference to a shorter-lived context such as an Activity.
        this.context = context.getApplicationContext();
    }

    public final boolean open(Uri uri, boolean looping, boolean autoStart) {
        return open(uri, looping, autoStart, false);
    }

    public final boolean open(Uri uri, boolean looping, boolean autoStart, boolean restartOnToggle) {
        return open(uri, looping, autoStart, restartOnToggle, 0);
    }

    /**
     * Returns false when the source cannot be set or prepared, after reporting MEDIA_ERROR_UNKNOWN
     * to errorListener and releasing; for http or https, true only means asynchronous preparation
     * has begun. uri must not be null, as it is logged first.
     */
    public final boolean open(Uri uri, boolean looping, boolean autoStart, boolean restartOnToggle, int seekTo) {

        Logger.debug(TAG, "initialize " + id + " uri: " + uri.toString() + " looping?" + looping + " autoStart?" + autoStart);

        // Runs before the fields are assigned because it resets uri, looping and autoStart; in the
        // other order it would wipe the new values.
        release();

        this.uri = uri;
        this.looping = looping;
        this.restartOnToggle = restartOnToggle;
        this.autoStart = autoStart;
        this.player = new MediaPlayer();

        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public final void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferPercent = percent;
                if (bufferingListener != null) {
                    bufferingListener.onBufferingUpdate(mp, percent);
                }
            }
        });
        // With an errorListener its result is returned and the player is kept; without one the
        // controller releases itself and returns true, so MediaPlayer treats the error as handled
        // and does not go on to call the completion callback.
        this.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.error(TAG, "AlvavexMediaPlayer onError what: " + what + " extra: " + extra + " uri: " + MediaPlayerController.this.uri);
                if (errorListener != null) {
                    return errorListener.onError(mp, what, extra);
                } else {
                    release();
                    return true;
                }
            }
        });
        // Always reports the info as handled, and forwards the player field rather than mp.
        this.player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public final boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (infoListener != null) {
                    infoListener.onInfo(player, what, extra);
                }
                return true;
            }
        });

        this.player.setLooping(this.looping);
        // The user listener runs first, while the player still exists; the default
        // onPlaybackCompleted then releases it.
        this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer player) {
                if (completionListener != null) completionListener.onCompletion(player);
                onPlaybackCompleted();
            }
        });
        this.player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (videoSizeListener != null) videoSizeListener.onVideoSizeChanged(mp, width, height);
            }
        });
        if (audioSessionId != 0) {
            player.setAudioSessionId(audioSessionId);
        }
        else{
            audioSessionId = player.getAudioSessionId();
        }

        try {
            this.player.setDataSource(context, this.uri);
        } catch (IOException e) {
            e.printStackTrace();
            if (errorListener != null) {
                errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNKNOWN);
            }
            release();
            return false;
        }

        if (seekTo > 0) {
            this.seekPosition = seekTo;
        }

        String scheme = this.uri.getScheme();
        // The scheme check ignores case; a Uri without a scheme is prepared synchronously.
        boolean isHttp = scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
        if (isHttp) {
            this.player.prepareAsync();
            this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public final void onPrepared(MediaPlayer aMediaPlayer) {
                    onMediaPrepared(aMediaPlayer);
                }
            });
        } else {
            try {
                // Blocking prepare, so for local sources the seek, autoStart and preparedListener
                // all run inside open.
                this.player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                if (errorListener != null) {
                    errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNKNOWN);
                }
                release();
                return false;
            }
            onMediaPrepared(player);
        }

        return true;
    }

    /**
     * Hook for subclasses; the default releases the player, so after playback ends start has no
     * effect until another open.
     */
    protected void onPlaybackCompleted() {
        Logger.debug(TAG, "onCompletion " + uri);
        release();
    }

    /**
     * Order: pending seek, surface, autoStart, then preparedListener, so the listener sees a
     * player already positioned and possibly started. Example: open(uri, false, true, false, 5000)
     * on a file starts playback at 5000 ms before open returns.
     */
    protected final void onMediaPrepared(MediaPlayer aMediaPlayer) {
        Logger.debug(TAG, "onPrepared " + uri);
        prepared = true;
        if (seekPosition > 0) {
            aMediaPlayer.seekTo(seekPosition);
            seekPosition = 0;
        }
        if (surface != null) {
            player.setSurface(surface);
        }
        if (autoStart) {
            aMediaPlayer.start();
            if (playbackListener != null) {
                playbackListener.onStart(this);
            }
            autoStart = false;
        }
        if (preparedListener != null) {
            preparedListener.onPrepared(aMediaPlayer);
        }
    }

    public final boolean isPrepared() {
        return prepared;
    }

    public final boolean isAvailable() {
        if (prepared) return true;
        else return false;
    }

    /**
     * Before preparation this only sets autoStart, so it takes effect once preparation finishes;
     * after a release with no new open nothing plays.
     */
    public final void start() {
        Logger.debug(TAG, "start " + id);
        if (prepared) {
            if (restartOnToggle) {
                player.seekTo(0);
            }
            player.start();
            if (playbackListener != null) {
                playbackListener.onStart(this);
            }
        } else {
            autoStart = true;
        }
    }

    public final void pause() {
        Logger.debug(TAG, "pause " + id);
        if (prepared) {
            player.pause();
            if (playbackListener != null) {
                playbackListener.onPause(this);
            }
        } else {
            autoStart = false;
        }
    }

    /**
     * A prepared player is stopped and then released, so a later start does nothing until the next
     * open.
     */
    public final void stop() {
        Logger.debug(TAG, "stop " + id);
        if (prepared) {
            player.stop();
            if (playbackListener != null) {
                playbackListener.onStop(this);
            }
            release();
        } else {
            autoStart = false;
        }
    }

    /**
     * Can be called repeatedly; with no player it only resets fields. id, audioSessionId,
     * seekPosition, surface, restartOnToggle and the listeners are kept.
     */
    public final void release() {
        Logger.debug(TAG, "destroy " + id + " uri: " + uri);
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
            player.release();
            player = null;
        }
        prepared = false;
        uri = null;
        looping = false;
        autoStart = false;
        bufferPercent = 0;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final int getId() {
        return id;
    }

    public final MediaPlayer getPlayer() {
        return player;
    }

    public final int getDuration() {
        if (prepared) {
            return player.getDuration();
        } else {
            return 0;
        }
    }

    public final int getCurrentPosition() {
        if (prepared) {
            return player.getCurrentPosition();
        } else {
            return 0;
        }
    }

    public final void seekTo(int msec) {
        // Stored while unprepared, so a seek made before preparation is applied once prepared.
        if (prepared) {
            player.seekTo(msec);
        } else {
            seekPosition = msec;
        }
    }

    public final boolean isPlaying() {
        if (prepared) {
            return player.isPlaying();
        } else {
            return false;
        }
    }

    public final void saveInstanceState(Bundle outState) {
        // Writes nothing unless prepared. Keys are "AlvavexMediaPlayer" + id + a field suffix and
        // must match restoreInstanceState and copyInstanceState.
        if (prepared) {
            Logger.debug(TAG, "saveInstanceState " + id);
            outState.putString("AlvavexMediaPlayer" + id + "_uri", uri.toString());
            outState.putBoolean("AlvavexMediaPlayer" + id + "_isPlaying", isPlaying());
            outState.putBoolean("AlvavexMediaPlayer" + id + "_isLooping", isLooping());
            outState.putBoolean("AlvavexMediaPlayer" + id + "_isRestartOnToggle", restartOnToggle);
            outState.putInt("AlvavexMediaPlayer" + id + "_currentPosition", getCurrentPosition());
        }
    }

    /**
     * Unlike saveInstanceState it always writes, uses plain keys and includes id. Values come from
     * the player, so an unprepared controller saves playing and looping as false, position 0 and a
     * uri that may be null.
     */
    public final Parcelable saveState() {
        Bundle state = new Bundle();
        state.putString("uri", getUri() != null ? getUri().toString() : null);
        state.putBoolean("playing", isPlaying());
        state.putBoolean("looping", isLooping());
        state.putInt("position", getCurrentPosition());
        state.putInt("id", id);
        state.putBoolean("restartOnToggle", restartOnToggle);
        return state;
    }

    /**
     * Keys use this controller's current id, which must equal the id used when saving. The saved
     * playing flag becomes autoStart, so playback resumes after preparation at the saved position;
     * with no saved uri nothing happens.
     */
    public final void restoreInstanceState(Bundle savedInstanceState) {
        String uriString = savedInstanceState.getString("AlvavexMediaPlayer" + id + "_uri", null);
        if (uriString != null) {
            Logger.debug(TAG, "restoreInstanceState " + id);
            boolean isPlaying = savedInstanceState.getBoolean("AlvavexMediaPlayer" + id + "_isPlaying", false);
            boolean isLooping = savedInstanceState.getBoolean("AlvavexMediaPlayer" + id + "_isLooping", false);
            boolean isRestartOnToggle = savedInstanceState.getBoolean("AlvavexMediaPlayer" + id + "_isRestartOnToggle", false);
            int position = savedInstanceState.getInt("AlvavexMediaPlayer" + id + "_currentPosition", 0);
            open(Uri.parse(uriString), isLooping, isPlaying, isRestartOnToggle, position);
        }
    }

    /**
     * savedState must be a Bundle such as saveState returns, and its id replaces this
     * controller's. The uri, looping and seekPosition set here are reset by release inside open
     * and then set again from the same values; with a null uri no player is opened.
     */
    public final void restoreState2(Parcelable savedState) {
        Bundle state = (Bundle) savedState;
        String uri = state.getString("uri");
        boolean isPlaying = state.getBoolean("playing", false);
        boolean isLooping = state.getBoolean("looping", false);
        int position = state.getInt("position", 0);
        boolean restartOnToggle = state.getBoolean("restartOnToggle", false);
        Logger.debug(TAG, "restoreState() " + state.toString());
        id = state.getInt("id", DEFAULT_ID);
        looping = isLooping;
        seekPosition = position;
        if (uri != null) {
            this.uri = Uri.parse(uri);
            this.open(Uri.parse(uri), isLooping, isPlaying, restartOnToggle, position);
        } else {
            this.uri = null;
        }
    }

    /**
     * Reads the live player, so it is false until prepared even when looping was requested.
     */
    private boolean isLooping() {
        if (prepared) {
            return player.isLooping();
        }
        return false;
    }

    /**
     * Also applied to a current player; the next open overrides it with its own looping argument.
     */
    public final void setLooping(boolean looping) {
        this.looping = looping;
        if (player != null) {
            player.setLooping(this.looping);
        }
    }

    public final Uri getUri() {
        return uri;
    }

    public final void setSurface(Surface surface) {
        this.surface = surface;
        if (player != null) {
            player.setSurface(this.surface);
        }
    }

    public final boolean isReadyToPlay(){
        if( prepared ){
            return true;
        }
        return false;
    }

    public final void setPlaybackListener(PlaybackListener listener) {
        this.playbackListener = listener;
    }

    /**
     * Copies one id's saveInstanceState entries between Bundles; nothing is copied without the uri
     * entry, and other missing entries become false or 0.
     */
    public static void copyInstanceState(Bundle fromSavedInstanceState, Bundle toSavedInstanceState, int id) {
        String uriString = fromSavedInstanceState.getString("AlvavexMediaPlayer" + id + "_uri", null);
        if (uriString != null) {
            toSavedInstanceState.putString("AlvavexMediaPlayer" + id + "_uri", uriString);
            toSavedInstanceState.putBoolean("AlvavexMediaPlayer" + id + "_isPlaying", fromSavedInstanceState.getBoolean("AlvavexMediaPlayer" + id + "_isPlaying"));
            toSavedInstanceState.putBoolean("AlvavexMediaPlayer" + id + "_isLooping", fromSavedInstanceState.getBoolean("AlvavexMediaPlayer" + id + "_isLooping"));
            toSavedInstanceState.putBoolean("AlvavexMediaPlayer" + id + "_isRestartOnToggle", fromSavedInstanceState.getBoolean("AlvavexMediaPlayer" + id + "_isRestartOnToggle"));
            toSavedInstanceState.putInt("AlvavexMediaPlayer" + id + "_currentPosition", fromSavedInstanceState.getInt("AlvavexMediaPlayer" + id + "_currentPosition"));
        }
    }
}
