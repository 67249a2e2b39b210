/*
 * Plays a video from a Uri inside a FrameLayout, drawing it into a child TextureView through a
 * MediaPlayerController, and implements MediaController.MediaPlayerControl so a standard
 * MediaController can drive it. The player's callbacks go to internal wrappers that update the
 * controls, forward to any caller-set listeners, and on completion cover the texture with an
 * ImageView poster of the last frame. start() plays at once when the surface texture exists;
 * otherwise it sets pendingStart, which onSurfaceTextureAvailable consumes along with any restored
 * player state. Instance state keeps either the poster's position or the player's state, and a
 * restored poster is redrawn by a background ThumbnailTask. MediaVideoEvent posts on EventBus
 * start or pause playback; the view registers in the constructor and on reattach, and unregisters
 * and releases the player on detach.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;

import com.alvavex.svenbenny.mibkit.events.MediaVideoEvent;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.MediaPlayerController;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class AlvaVexVideoView extends FrameLayout implements SurfaceTexture.OnFrameAvailableListener, TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl {
    private static final String TAG = AlvaVexVideoView.class.getSimpleName();
    /**
     * Created by createPlayer in the constructor, and again in onSurfaceTextureAvailable only when
     * null; every MediaPlayerControl method below returns -1 or false instead of failing while it
     * is null.
     */
    private MediaPlayerController player;

    private MediaController mediaController;
    /**
     * Read only when playback is opened (start or a pending start) and when a restored poster
     * fetches metadata; storing it does not load anything.
     */
    private Uri videoUri;

    /**
     * Caller-set listeners; the internal wrappers call them with player.getPlayer() rather than
     * the MediaPlayer argument they receive.
     */
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnInfoListener infoListener;
    private TextureView textureView;
    private int bufferPercentage;
    /**
     * Kept here so it can be passed to player.open when playback is opened later, not only to the
     * current player.
     */
    private boolean looping = false;

    /**
     * Saved state that is passed to MediaPlayerController during surface texture availability
     */
    private Parcelable savedState;
    /**
     * An image view that is used as cover to replace the surface texture when video playback
     * has been ended. This image view is later replaced by the video texture during replay.
     */
    private ImageView posterView;
    /**
     * The playback position at which playback ended, used to fetch the poster frame.
     */
    private int lastPosition;

    /**
     * Forwards to the caller first, then enables the MediaController, which setMediaController
     * leaves disabled while the player is not yet prepared.
     */
    private MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public final void onPrepared(MediaPlayer mp) {
            if(preparedListener != null) {
                preparedListener.onPrepared(player.getPlayer());
            }
            if(mediaController != null) {
                mediaController.setEnabled(true);
            }

        }
    };
    /**
     * Hides the controls, forwards the completion, then snapshots the texture into a poster
     * ImageView so the last frame stays on screen after playback ends.
     */
    private MediaPlayer.OnCompletionListener internalCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(MediaPlayer mp) {
            if(mediaController != null) {
                mediaController.hide();
            }

            if(completionListener != null) {
                completionListener.onCompletion(player.getPlayer());
            }

            if(textureView != null) {
                // Any earlier poster is removed first, so at most one overlay is ever stacked on
                // the texture.
                if(posterView != null) {
                    removeView(posterView);
                    posterView = null;
                }

                posterView = new ImageView(getContext());
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)textureView.getLayoutParams();
                // getBitmap copies the frame currently shown by the texture; lastPosition records
                // where playback stopped so a restored poster can fetch the same frame.
                posterView.setImageBitmap(textureView.getBitmap());
                lastPosition = player.getCurrentPosition();

                // Added after the texture view with the texture's own layout params, so
                // FrameLayout draws it on top at the same size.
                AlvaVexVideoView.this.addView(posterView, layoutParams);
            }

        }
    };
    /**
     * Always returns true, so the MediaPlayer treats the error as handled; the release, message
     * and completion run only when no caller listener is set or the caller's listener returns
     * false.
     */
    private MediaPlayer.OnErrorListener internalErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            if(mediaController != null) {
                mediaController.hide();
            }

            if(errorListener == null || !errorListener.onError(player.getPlayer(), what, extra)) {
                if(player != null) {
                    player.release();
                }

                // The toast and the completion callback run only while the view is attached to a
                // window.
                if(getWindowToken() != null && getContext() != null) {
                    // Error code 200 picks the invalid-progressive-playback message; any other
                    // code shows the generic unknown-error text.
                    int msg = what == 200 ? android.R.string.VideoView_error_text_invalid_progressive_playback : android.R.string.VideoView_error_text_unknown;

                    Toast.makeText(getContext().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    if(completionListener != null && player != null) {
                        completionListener.onCompletion(player.getPlayer());
                    }
                }
            }
            return true;
        }
    };
    private MediaPlayer.OnBufferingUpdateListener internalBufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public final void onBufferingUpdate(MediaPlayer mp, int percent) {
            bufferPercentage = percent;
        }
    };
    /**
     * Keeps the MediaController in step with the player: start shows it with its default timeout,
     * pause uses show(0) so it stays up until hidden, stop hides it.
     */
    private MediaPlayerController.PlaybackListener playerStateListener = new MediaPlayerController.PlaybackListener() {
        @Override
        public final void onStop(MediaPlayerController controller) {
            if(mediaController != null) {
                mediaController.hide();
            }
        }

        @Override
        public final void onStart(MediaPlayerController controller) {
            if(mediaController != null) {
                mediaController.show();
            }
        }

        @Override
        public final void onPause(MediaPlayerController controller) {
            if(mediaController != null) {
                mediaController.show(0);
            }
        }
    };
    /**
     * Shrinks the texture to fit within its current size while keeping the video's aspect ratio;
     * for example a 1080x1920 texture with a 1920x1080 video becomes 1080x607.
     */
    private MediaPlayer.OnVideoSizeChangedListener internalSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            if(textureView == null) {
                return;
            }

            FrameLayout.LayoutParams fitted = AlvaVexVideoView.computeLayoutParams(textureView.getWidth(), textureView.getHeight(), width, height);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)textureView.getLayoutParams();
            layoutParams.width = fitted.width;
            layoutParams.height = fitted.height;
            textureView.setLayoutParams(layoutParams);
        }
    };

    /**
     * Set by start() when the surface texture does not exist yet; onSurfaceTextureAvailable clears
     * it and starts or opens the video.
     */
    private boolean pendingStart = false;

    public AlvaVexVideoView(final Context context) {
        this(context, (AttributeSet)null);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Also pushed to an existing player, because createPlayer copies infoListener only when the
     * player is built.
     */
    public void setOnInfoListener(MediaPlayer.OnInfoListener infoListener) {
        this.infoListener = infoListener;
        if(this.player != null) {
            this.player.infoListener = infoListener;
        }
    }

    public AlvaVexVideoView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Registers on EventBus before building the player. Above SDK 19 the texture is made
     * non-opaque with alpha 0 so nothing shows until onFrameAvailable raises it to 1; both
     * branches make this view the surface texture listener.
     */
    public AlvaVexVideoView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        EventBus.getDefault().register(this);
        this.createPlayer();

        if(Build.VERSION.SDK_INT > 19) {
            textureView = new TextureView(this.getContext());
            addView(textureView);
            textureView.setOpaque(false);

            // keep the texture invisible until the first frame is available
            textureView.setAlpha(0.0f);

            textureView.setSurfaceTextureListener(this);
        } else {
            textureView = new TextureView(this.getContext());
            addView(textureView);

            textureView.setSurfaceTextureListener(this);
        }
    }

    /**
     * Wires the internal wrapper listeners into a new controller; infoListener is the caller's
     * own, passed through unwrapped.
     */
    private void createPlayer() {
        int sessionId = MediaPlayerController.DEFAULT_ID;
        Logger.debug(TAG, "Creating new media player");
        this.player = new MediaPlayerController(this.getContext(), sessionId);
        this.player.bufferingListener = this.internalBufferingListener;
        this.player.completionListener = this.internalCompletionListener;
        this.player.errorListener = this.internalErrorListener;
        this.player.infoListener = this.infoListener;
        this.player.playbackListener = this.playerStateListener;
        this.player.preparedListener = this.internalPreparedListener;
        this.player.videoSizeListener = this.internalSizeListener;
    }

    /**
     * Fits a video of the given size into the given box, keeping the video's aspect ratio.
     */
    protected static FrameLayout.LayoutParams computeLayoutParams(int fitWidth, int fitHeight, int videoWidth, int videoHeight) {
        // Starts as the whole box and shrinks only the dimension with more room. With a 1920x1080
        // box and a 640x480 video, 1920/640 = 3.0 exceeds 1080/480 = 2.25, so width becomes 1080 *
        // 1.333 = 1440 and height stays 1080.
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(fitWidth, fitHeight);
        float videoAspectRatio = ((float)videoWidth) / videoHeight;
        if(((float) fitWidth) / videoWidth > ((float) fitHeight) / videoHeight) {
            layout.width = (int)(fitHeight * videoAspectRatio);
        } else {
            // Width is the limit here: a 1080x1920 box with a 1920x1080 video gives 0.5625 against
            // 1.778, so height becomes 1080 / 1.778 = 607 after truncation and width stays 1080.
            layout.height = (int) (fitWidth / videoAspectRatio);
        }

        return layout;
    }

    /**
     * Only stored; it takes effect the next time start() or a pending start opens an unprepared
     * player.
     */
    public void setSource(Uri uri) {
        this.videoUri = uri;
    }

    /**
     * Hides the previous controller before replacing it, anchors the new one to the parent when
     * the parent is a View and to this view otherwise, and enables it only once the player is
     * prepared.
     */
    public void setMediaController(final MediaController controller) {
        if(this.mediaController != null) {
            this.mediaController.hide();
        }

        this.mediaController = controller;
        if(this.player != null && this.mediaController != null) {
            this.mediaController.setMediaPlayer(this);
            View anchorView = View.class.isInstance(this.getParent()) ? ((View)this.getParent()) : this;

            this.mediaController.setAnchorView(anchorView);
            this.mediaController.setEnabled(this.player.prepared);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Taps toggle the controls only after preparation; the event is still passed to the
        // superclass, whose result is returned.
        if(this.player != null && this.player.prepared && this.mediaController != null) {
            this.toggleControls();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(final MotionEvent event) {
        if(this.player != null && this.player.prepared && this.mediaController != null) {
            this.toggleControls();
        }
        return super.onTrackballEvent(event);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // service is false for seven specific key codes, which skip all handling here and go
        // straight to the superclass.
        boolean service = keyCode != 4 && (keyCode != 24 && (keyCode != 25 && (keyCode != 164 && (keyCode != 82 && (keyCode != 5 && keyCode != 6)))));
        if(this.player != null && this.player.prepared && service && this.mediaController != null) {
            // Two codes act as a play/pause toggle: pausing shows the controls, starting hides
            // them, and the key is consumed either way.
            if(keyCode != 79 && keyCode != 85) {
                // This code only starts playback and is consumed even when the video is already
                // playing.
                if(keyCode == 126) {
                    if(!this.player.isPlaying()) {
                        this.start();
                        this.mediaController.hide();
                    }
                    return true;
                } else if(keyCode != 86 && keyCode != 127) {
                    this.toggleControls();
                } else {
                    if(this.player.isPlaying()) {
                        this.pause();
                        this.mediaController.show();
                    }
                    return true;
                }
            } else {
                if(this.player.isPlaying()) {
                    this.pause();
                    this.mediaController.show();
                } else {
                    this.start();
                    this.mediaController.hide();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void toggleControls() {
        if(this.mediaController.isShowing()) {
            this.mediaController.hide();
        } else {
            this.mediaController.show();
        }
    }

    /**
     * Stored for later opens and applied to the current player right away.
     */
    public void setLooping(boolean isLooping) {
        this.looping = isLooping;
        if(this.player != null) {
            this.player.setLooping(this.looping);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering here pairs with the registration in onAttachedToWindow; the player is
        // released along with it.
        EventBus.getDefault().unregister(this);
        if(this.player != null) {
            this.player.release();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The check avoids registering twice, since the constructor already registered before the
        // first attach.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    /**
     * Runs each time the TextureView creates its surface texture: a new Surface wrapping it is
     * handed to the player, then any saved player state is applied before a pending start is
     * handled.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Logger.debug(TAG, "onSurfaceTextureAvailable() uri:" + videoUri);
        // Lets onFrameAvailable reveal the texture once the first frame arrives.
        surface.setOnFrameAvailableListener(this);
        Surface surf = new Surface(surface);
        if (this.player == null) {
            createPlayer();
        }
        this.player.setSurface(surf);

        boolean restored = false;
        if (savedState != null) {
            // savedState is cast to Bundle, so the state produced by player.saveState must be a
            // Bundle; its "playing" flag marks a restore that resumes playback itself, in which
            // case the pending start is not acted on here.
            restored = ((Bundle)savedState).getBoolean("playing", false);
            this.player.restoreState2(savedState);
            // Cleared so the saved state is applied only once.
            savedState = null;
        }

        if (pendingStart && !restored) {
            pendingStart = false;
            // A prepared player just resumes; otherwise videoUri is opened with the current
            // looping flag.
            if (this.player.prepared) {
                this.player.start();
            } else {
                this.player.open(this.videoUri, this.looping, true);
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Detaches the surface from the player and hides the controls; returning true lets the
     * TextureView release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger.debug(TAG, "onSurfaceTextureDestroyed() uri:" + videoUri);
        if (this.player != null) {
            this.player.setSurface((Surface) null);
        }
        if (this.mediaController != null) {
            this.mediaController.hide();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Handles only the first frame after each surface becomes available, since the listener
     * removes itself; it makes the texture fully opaque and forces a redraw.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surface) {
        Logger.debug(TAG, "onFrameAvailable() uri:" + videoUri);
        if (textureView == null) {
            Logger.e(TAG, "Got frame available without a texture view.");
            surface.setOnFrameAvailableListener(null);
            return;
        }
        textureView.setAlpha(1.0f);

        surface.setOnFrameAvailableListener(null);
        // Setting GONE then VISIBLE requests a new layout and redraw while leaving the final
        // visibility unchanged.
        if (textureView.getVisibility() == View.VISIBLE) {
            textureView.setVisibility(View.GONE);
            textureView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes any poster so the texture shows again, then either plays now or defers until the
     * surface texture exists.
     */
    @Override
    public void start() {
        Logger.debug(TAG, "start() uri:" + videoUri);
        if (this.player != null) {
            if (posterView != null) {
                removeView(posterView);
                posterView = null;
            }
            if (textureView.isAvailable()) {
                Logger.debug(TAG, "surface texture is already available");
                // A fresh Surface is wrapped around the existing texture each time start runs
                // here.
                Surface surf = new Surface(textureView.getSurfaceTexture());
                this.player.setSurface(surf);
                if (!this.player.prepared) {
                    this.player.open(this.videoUri, this.looping, true);
                } else {
                    this.player.start();
                }
            } else {
                pendingStart = true;
            }
        }
    }

    @Override
    public void pause() {
        if(this.player != null) {
            this.player.pause();
        }
    }

    /**
     * The MediaPlayerControl getters return -1 (or false) while there is no player, which the
     * MediaController sees as unknown values.
     */
    @Override
    public int getDuration() {
        return this.player != null? this.player.getDuration(): -1;
    }

    @Override
    public int getCurrentPosition() {
        return this.player != null? this.player.getCurrentPosition(): -1;
    }

    @Override
    public void seekTo(int pos) {
        if(this.player != null) {
            this.player.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        return this.player != null? this.player.isPlaying(): false;
    }

    @Override
    public int getBufferPercentage() {
        return this.player != null? this.player.bufferPercent: -1;
    }

    @Override
    public boolean canPause() {
        return this.player != null? this.player.prepared: false;
    }

    @Override
    public boolean canSeekBackward() {
        // Backward seeking depends on player.isAvailable, while forward seeking below depends on
        // player.isReadyToPlay.
        return this.player != null?this.player.isAvailable():false;
    }

    @Override
    public boolean canSeekForward() {
        return this.player != null? this.player.isReadyToPlay(): false;
    }

    /**
     * Goes straight to the player, seeking to 0 then starting, without start()'s poster and
     * surface handling.
     */
    public final void replay() {
        if(this.player != null) {
            this.player.seekTo(0);
            this.player.start();
        }
    }

    @Override
    public int getAudioSessionId() {
        return this.player != null? this.player.audioSessionId: -1;
    }

    /**
     * Saves one of two alternatives: while a poster exists, its visibility and lastPosition;
     * otherwise the player's own state. The view's visibility is saved in both cases.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);
        state.visibility = getVisibility();
        if (posterView != null) {
            state.posterVisible = posterView.getVisibility() == View.VISIBLE;
            state.position = lastPosition;
        } else if (this.player != null) {
            // save the player's state
            state.mediaState = player.saveState();
        }
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        // State not written by this class is handed straight to the superclass.
        if (!(parcelable instanceof SavedState)) {
            super.onRestoreInstanceState(parcelable);
            return;
        }
        final SavedState state = (SavedState) parcelable;
        super.onRestoreInstanceState(state.getSuperState());
        // Kept in savedState until onSurfaceTextureAvailable applies it to the player.
        savedState = state.mediaState;
        lastPosition = state.position;

        // Restores the poster by creating a blank bitmap the size of the video, showing it at once
        // and letting ThumbnailTask draw the frame at lastPosition into it.
        if (state.posterVisible) {
            if (posterView == null) {
                posterView = new ImageView(getContext());
                addView(posterView);
            }

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(getContext(), videoUri);

            String widthString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            try { retriever.release(); } catch (java.io.IOException ignored) { }
            // Without width and height metadata the method returns early, leaving any poster view
            // empty.
            if (widthString == null || heightString == null) {
                return;
            }
            int videoWidth = Integer.parseInt( widthString ) ;
            int videoHeight = Integer.parseInt( heightString );

            final Bitmap bitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
            posterView.setImageBitmap(bitmap);
            ThumbnailTask task = new ThumbnailTask(getContext(), bitmap);
            task.execute();
        }
    }

    /**
     * The field order read in the Parcel constructor must match writeToParcel exactly: mediaState,
     * visibility, position, then posterVisible as a byte.
     */
    public static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public AlvaVexVideoView.SavedState createFromParcel(Parcel in) {
                return new AlvaVexVideoView.SavedState(in);
            }

            @Override
            public AlvaVexVideoView.SavedState[] newArray(int size) {
                return new AlvaVexVideoView.SavedState[size];
            }
        };
        Parcelable mediaState;
        int visibility;
        boolean posterVisible;
        int position;

        public SavedState(Parcel in) {
            super(in);
            // This view's class loader is used so the nested media state can be unparcelled.
            mediaState = in.readParcelable(AlvaVexVideoView.class.getClassLoader());
            visibility = in.readInt();
            position = in.readInt();
            posterVisible = in.readByte() != 0;
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(mediaState, flags);
            dest.writeInt(visibility);
            dest.writeInt(position);
            dest.writeByte((byte) (posterVisible ? 1 : 0));
        }

        @Override
        public String toString() {
            return "AlvaVexVideoView.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + "media_player: " + String.valueOf(mediaState)
                    + ", visibility: " + visibility+ "}";
        }
    }

    /**
     * EventBus delivers posted MediaVideoEvents here on the main thread; a value of 1 starts
     * playback if stopped, and any other value pauses it if playing.
     */
    public void onEventMainThread(MediaVideoEvent event) {
        if(event.getVideoEnable() == 1){
            if(!this.isPlaying()) {
                this.start();
            }
        } else {
            if(this.isPlaying()) {
                this.pause();
            }
        }
    }

    /**
     * Inner class reading posterView, videoUri and lastPosition from the enclosing view; context
     * and bitmap are held weakly so the background work does not keep them alive.
     */
    private final class ThumbnailTask extends AsyncTask<Void, Void, Void> {

        WeakReference<Context> contextRef;
        WeakReference<Bitmap> bitmapRef;

        public ThumbnailTask(Context context, Bitmap bitmap) {
            this.contextRef = new WeakReference<>(context);
            this.bitmapRef = new WeakReference<>(bitmap);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Context context = contextRef.get();
            Bitmap origBitmap = bitmapRef.get();
            if (origBitmap == null || context == null || posterView == null || videoUri == null) {
                return null;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(getContext(), videoUri);

            String widthString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (widthString == null || heightString == null) {
                try { retriever.release(); } catch (java.io.IOException ignored) { }
                return null;
            }
            int videoWidth = Integer.parseInt( widthString ) ;
            int videoHeight = Integer.parseInt( heightString );

            // The canvas wraps the bitmap the poster already displays, so drawing into it changes
            // the poster's content in place.
            final Canvas canvas = new Canvas(origBitmap);
            // fetch the frame:
            final Bitmap frame = retriever.getFrameAtTime(lastPosition * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
            try { retriever.release(); } catch (java.io.IOException ignored) { }
            // Fits the video into this view's current size so the poster keeps the video's aspect
            // ratio.
            final LayoutParams layoutParams = computeLayoutParams(getWidth(), getHeight(), videoWidth, videoHeight);
            if (posterView != null && frame != null) {
                try {
                    // The frame is drawn and the poster's layout params are applied on the UI
                    // thread. postInvalidate then redraws the view with the frame in its bitmap.
                    posterView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (posterView != null) {
                                // Applies the fitted size to the poster and draws the frame at the
                                // bitmap's top-left corner on the UI thread.
                                final LayoutParams posterParams = (LayoutParams) posterView
                                        .getLayoutParams();
                                posterParams.width = layoutParams.width;
                                posterParams.height = layoutParams.height;
                                canvas.drawBitmap(frame, 0f, 0f, null);
                                posterView.setLayoutParams(posterParams);
                            }
                        }
                    });
                    posterView.postInvalidate();
                } catch (NullPointerException ex) {
                }
            }
            return null;
        }

    }
}
