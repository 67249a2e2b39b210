/*
 * Describes one media item: its resource, display mode, playback flags and layout rectangle. It
 * can build a video view and can copy all those settings through a Parcel. createView makes an
 * AlvaVexVideoView only when displayMode is 0 and keeps it in videoView, so later calls hand back
 * the same instance. writeToParcel and the private Parcel constructor must keep the same field
 * order. The cached view is not written to the parcel, so a restored block builds a new view on
 * its next createView.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

public class MediaBlock extends AbstractBlockItem {

    public String resourceName = null;
    /**
     * Holds a value from parseDisplayMode: 0 inline, 1 popup, 2 fullscreen, 3 audio, 4
     * soundeffect, or -1 when the text is not recognised. Only 0 produces a view in createView.
     */
    public int displayMode;
    public int playCount = 0;
    public boolean hideOnComplete = false;
    public boolean looping = false;
    public boolean autoPlay = false;
    public boolean muted;
    public int layoutX;
    public int layoutY;
    public int layoutWidth;
    public int layoutHeight;

    /**
     * Created on the first createView call with mode 0 and reused afterwards. Source, looping and
     * the completion listener are set only at creation, so later changes to uri or looping do not
     * reach an existing view.
     */
    private AlvaVexVideoView videoView = null;

    public MediaBlock() {
    }

    @Override
    public final View createView(Context context) {
        View view = null;
        // For any mode other than 0, view stays null and the method returns null.
        if (displayMode == 0) {
            // Create the video view
            if (videoView == null) {
                videoView = new AlvaVexVideoView(context);
                videoView.setSource(uri);
                videoView.setLooping(looping);
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // hideOnComplete is read when playback finishes, not when the listener is
                        // attached, so a later change to the field still takes effect.
                        if (hideOnComplete) {
                            videoView.setVisibility(View.GONE);
                        }
                    }
                });
            }

            // Toggle playback on tap while the video view is visible
            videoView.setOnTouchListener(new View.OnTouchListener() {

                // The listener is replaced on every createView call. It claims events only on this
                // view while it is visible; a hidden view returns false so the touch passes on.
                public boolean onTouch(View v, MotionEvent event) {
                    if (videoView == v && videoView.getVisibility() == View.VISIBLE) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (videoView.isPlaying())
                                videoView.pause();
                            else
                                videoView.start();
                        }
                        // Returning true for ACTION_DOWN as well is what makes the following
                        // ACTION_UP arrive, so a tap toggles play and pause once.
                        return true;
                    }
                    return false;
                }
            });
            videoView.setEnabled(true);
            videoView.setClickable(false);

            view = videoView;
        }

        if (view != null) {
            if (view.getId() == View.NO_ID) {
                // An id is assigned only when the view has none, so an existing id survives
                // repeated calls. It is derived from resourceName through
                // RenderUtils.positiveHash.
                view.setId(RenderUtils.positiveHash(resourceName));
            }
        }
        return view;
    }

    /**
     * Matches mode names or digits case-insensitively. For example, "Popup" gives 1 and "4" gives
     * 4, while "5", "" or null give -1.
     */
    public static int parseDisplayMode(String value) {
        if (value != null) {
            if (value.equalsIgnoreCase("inline"))
                return 0;
            else if (value.equalsIgnoreCase("popup"))
                return 1;
            else if (value.equalsIgnoreCase("fullscreen"))
                return 2;
            else if (value.equalsIgnoreCase("audio"))
                return 3;
            else if (value.equalsIgnoreCase("soundeffect"))
                return 4;
            else if (value.equalsIgnoreCase("0"))
                return 0;
            else if (value.equalsIgnoreCase("1"))
                return 1;
            else if (value.equalsIgnoreCase("2"))
                return 2;
            else if (value.equalsIgnoreCase("3"))
                return 3;
            else if (value.equalsIgnoreCase("4"))
                return 4;
        }
        return -1;
    }

    // Parcelable
    // ----------------------------------------------------------------------------------------

    public final static Parcelable.Creator<MediaBlock> CREATOR = new Parcelable.Creator<MediaBlock>() {
        @Override
        public MediaBlock createFromParcel(Parcel source) {
            return new MediaBlock(source);
        }

        @Override
        public MediaBlock[] newArray(int size) {
            return new MediaBlock[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The field order here must match the private constructor exactly. Booleans go out as one
        // byte each, 1 or 0.
        parcel.writeParcelable(uri, flags);
        parcel.writeString(resourceName);
        parcel.writeInt(displayMode);
        parcel.writeInt(playCount);
        parcel.writeByte((byte) (hideOnComplete ? 1 : 0));
        parcel.writeByte((byte) (looping ? 1 : 0));
        parcel.writeByte((byte) (autoPlay ? 1 : 0));
        parcel.writeByte((byte) (muted ? 1 : 0));
        parcel.writeInt(layoutX);
        parcel.writeInt(layoutY);
        parcel.writeInt(layoutWidth);
        parcel.writeInt(layoutHeight);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them; any byte above 0 becomes true.
     */
    private MediaBlock(Parcel parcel) {
        uri = (Uri) parcel.readParcelable(Uri.class.getClassLoader());
        resourceName = parcel.readString();
        displayMode = parcel.readInt();
        playCount = parcel.readInt();
        hideOnComplete = parcel.readByte() > 0;
        looping = parcel.readByte() > 0;
        autoPlay = parcel.readByte() > 0;
        muted = parcel.readByte() > 0;
        layoutX = parcel.readInt();
        layoutY = parcel.readInt();
        layoutWidth = parcel.readInt();
        layoutHeight = parcel.readInt();
    }
}
