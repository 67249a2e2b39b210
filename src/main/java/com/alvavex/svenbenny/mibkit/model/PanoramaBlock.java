/*
 * Describes a panorama block: view angles, limits, start position, image list and two touch flags.
 * createView either builds a panorama viewer in place from those fields (zoomLevel 0) or inflates
 * a plain layout. In both cases it attaches a touch listener that reads the shared panorama field.
 * While panorama is set, touches go to it or toggle it. While it is null, a tap opens
 * PanoramaActivity with arguments built from this block. The panorama field is not parceled, so a
 * block restored from a Parcel starts with it null.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.AppResources;
import com.alvavex.svenbenny.mibkit.activities.PanoramaActivity;
import com.panoramagl.e_2;
import com.panoramagl.q;
import com.panoramagl.r;

import java.util.ArrayList;

public class PanoramaBlock extends AbstractBlockItem {

    public int gridSize;
    public float startYaw, startPitch, fieldOfView;
    public int startX, startY;
    public int downLimit, upLimit, leftLimit, rightLimit;
    /**
     * Chooses the createView branch: 0 builds the viewer inline, and any other value inflates the
     * layout alone.
     */
    public int zoomLevel;
    public ArrayList<String> imageUrls;
    /**
     * Set only by createView when zoomLevel is 0. Its being null or not decides what the touch
     * listener does.
     */
    public r panorama;
    public boolean autoStart;
    public boolean touchToToggle;

    /**
     * Defaults: yaw 90, pitch 30, field of view 90, all limits and start coordinates 0, and an
     * empty image list.
     */
    public PanoramaBlock() {
        gridSize = 6;
        startYaw = 90;
        startPitch = 30;
        fieldOfView = 90;
        startX = 0;
        startY = 0;
        downLimit = 0;
        upLimit = 0;
        leftLimit = 0;
        rightLimit = 0;
        zoomLevel = 0;
        imageUrls = new ArrayList<String>();
        panorama = null;
        autoStart = false;
        touchToToggle = false;
    }

    @Override
    public final View createView(final Context context) {
        View view;

        if (zoomLevel == 0) {
            // The cast requires context to be an Activity; any other Context throws
            // ClassCastException here.
            panorama = new r((Activity) context);
            panorama.c = AppResources.Layouts.panorama;
            panorama.o();

            e_2 scene = new e_2();

            // The six images are loaded only when the list has exactly 6 entries. They are
            // not assigned in list order: slots 0 to 5 receive images 0, 2, 3, 1, 4 and 5.
            if (imageUrls.size() == 6) {
                scene.a(new q(com.panoramagl.g.c_2.a(context.getApplicationContext(), imageUrls.get(0)), false), 0);
                scene.a(new q(com.panoramagl.g.c_2.a(context.getApplicationContext(), imageUrls.get(2)), false), 1);
                scene.a(new q(com.panoramagl.g.c_2.a(context.getApplicationContext(), imageUrls.get(3)), false), 2);
                scene.a(new q(com.panoramagl.g.c_2.a(context.getApplicationContext(), imageUrls.get(1)), false), 3);
                scene.a(new q(com.panoramagl.g.c_2.a(context.getApplicationContext(), imageUrls.get(4)), false), 4);
                scene.a(new q(com.panoramagl.g.c_2.a(context.getApplicationContext(), imageUrls.get(5)), false), 5);
            }
            scene.w.a(startYaw);
            scene.w.c(fieldOfView);
            scene.w.b(startPitch);
            // The integer limits are converted to float before being passed on.
            scene.w.m(rightLimit * 1.0f);
            scene.w.l(leftLimit * 1.0f);
            scene.w.j(downLimit * 1.0f);
            scene.w.k(upLimit * 1.0f);
            // Both calls take startY before startX, in that order.
            scene.w.a(startY, startX);
            scene.w.b(startY, startX);

            panorama.a(scene);

            // panorama.k() runs at creation only when touchToToggle and autoStart are both true.
            if (touchToToggle) {
                if (autoStart) {
                    panorama.k();
                }
            }

            view = panorama.l;

        } else {
            // The layout is inflated with no parent and cast to FrameLayout. panorama is not
            // assigned on this branch.
            view = (FrameLayout) LayoutInflater.from(context).inflate(AppResources.Layouts.panorama, null);
        }

        // Captured because, inside the anonymous listener, this refers to the listener and not the
        // block.
        final PanoramaBlock block = this;

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (panorama != null) {
                    // Asks the parent not to intercept this gesture, so enclosing scrolling
                    // containers leave the touch to the panorama.
                    v.getParent().requestDisallowInterceptTouchEvent(true);

                    // Without touchToToggle, each event goes to panorama.a and its result is
                    // returned. With touchToToggle and autoStart, every event is consumed and
                    // ACTION_UP alternates between panorama.k() and panorama.l() based on
                    // panorama.k. With touchToToggle but no autoStart, false is returned.
                    if (!touchToToggle)
                        return panorama.a(event);
                    else {
                        if (autoStart) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (!panorama.k)
                                    panorama.k();
                                else
                                    panorama.l();
                            }
                            return true;
                        } else
                            return false;
                    }

                } else {
                    // Events other than ACTION_UP are consumed so that the closing ACTION_UP is
                    // delivered and can start the activity.
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return true;
                    }
                    Intent intent = new Intent(context, PanoramaActivity.class);
                    intent.putExtras(PanoramaActivity.buildArguments(block));
                    // Any exception from startActivity is logged and swallowed; the listener then
                    // returns false.
                    try {
                        context.startActivity(intent);
                    } catch (Exception ex) {
                        Log.e("a", "onTouch: ", ex);
                    }
                }
                return false;
            }
        });

        return view;
    }

    // Parcelable
    // ----------------------------------------------------------------------------------------

    public final static Parcelable.Creator<PanoramaBlock> CREATOR = new Parcelable.Creator<PanoramaBlock>() {
        @Override
        public PanoramaBlock createFromParcel(Parcel source) {
            return new PanoramaBlock(source);
        }

        @Override
        public PanoramaBlock[] newArray(int size) {
            return new PanoramaBlock[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the private constructor. The panorama object is not written.
        parcel.writeParcelable(uri, flags);
        parcel.writeInt(gridSize);
        parcel.writeFloat(startYaw);
        parcel.writeFloat(startPitch);
        parcel.writeFloat(fieldOfView);
        parcel.writeInt(startX);
        parcel.writeInt(startY);
        parcel.writeInt(downLimit);
        parcel.writeInt(upLimit);
        parcel.writeInt(leftLimit);
        parcel.writeInt(rightLimit);
        parcel.writeInt(zoomLevel);
        parcel.writeList(imageUrls);
        parcel.writeByte((byte) (autoStart ? 1 : 0));
        parcel.writeByte((byte) (touchToToggle ? 1 : 0));
    }

    private PanoramaBlock(Parcel parcel) {
        uri = (Uri) parcel.readParcelable(Uri.class.getClassLoader());
        gridSize = parcel.readInt();
        startYaw = parcel.readFloat();
        startPitch = parcel.readFloat();
        fieldOfView = parcel.readFloat();
        startX = parcel.readInt();
        startY = parcel.readInt();
        downLimit = parcel.readInt();
        upLimit = parcel.readInt();
        leftLimit = parcel.readInt();
        rightLimit = parcel.readInt();
        zoomLevel = parcel.readInt();
        // The list comes back as a raw ArrayList and is cast unchecked to a list of strings.
        imageUrls = (ArrayList<String>) parcel.readArrayList(String.class.getClassLoader());
        autoStart = parcel.readByte() > 0;
        touchToToggle = parcel.readByte() > 0;
    }

}
