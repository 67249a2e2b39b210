package com.alvavex.svenbenny.mibkit.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.alvavex.svenbenny.mibkit.AppResources;
import com.alvavex.svenbenny.mibkit.model.PanoramaBlock;
import com.panoramagl.e_2;
import com.panoramagl.g.c_2;
import com.panoramagl.q;
import com.panoramagl.r;

import java.util.ArrayList;

/**
 * Activity class for displaying panoramas in a separate activity.
 */
public class PanoramaActivity extends FragmentActivity {

    /**
     * The panorama view.
     */
    r panorama;

    @Override
    /**
     * Starts the activity and creates a new panorama.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = this.getIntent().getExtras();
        panorama = new r(this);

        panorama.c = AppResources.Layouts.panorama_activity_fragment;
        panorama.o();

        e_2 scene = new e_2();
        
        final float initFov = extras.getFloat("initfov");
        final float minFov = extras.getFloat("minfov");
        final float maxFov = extras.getFloat("maxfov");

        final float upLimit = extras.getInt("uplimit") * 1.0f;
        final float downLimit = extras.getInt("downlimit") * 1.0f;
        final float rightLimit = extras.getInt("rightlimit") * 1.0f;
        final float leftLimit = extras.getInt("leftlimit") * 1.0f;
        final float rotateX = extras.getInt("rotatex");
        final float rotateY = extras.getInt("rotatey");

        scene.w.a(initFov);
        scene.w.c(maxFov);
        scene.w.b(minFov);
        scene.w.k(upLimit);
        scene.w.j(downLimit);
        scene.w.m(rightLimit);
        scene.w.l(leftLimit);

        scene.w.a(rotateY, rotateX);
        scene.w.b(rotateY, rotateX);
        if(extras.getStringArrayList("imagepaths").size() > 5){
            if(extras.getStringArrayList("imagepaths").size() < 7){
                scene.a(new q(c_2.a(this, extras.getStringArrayList("imagepaths").get(0)), false), 0);
                scene.a(new q(c_2.a(this, extras.getStringArrayList("imagepaths").get(2)), false), 1);
                scene.a(new q(c_2.a(this, extras.getStringArrayList("imagepaths").get(3)), false), 2);
                scene.a(new q(c_2.a(this, extras.getStringArrayList("imagepaths").get(1)), false), 3);
                scene.a(new q(c_2.a(this, extras.getStringArrayList("imagepaths").get(4)), false), 4);
                scene.a(new q(c_2.a(this, extras.getStringArrayList("imagepaths").get(5)), false), 5);
            }
        }

        if (extras.getBoolean("usegyro"))
        {
            panorama.k();
        }

        panorama.a(scene);
        setContentView(panorama.l);
    }


    /**
     * Sets the Activity up with the right bundle arguments.
     *
     * @param panoramaBlock PanoramaBlock is an object of the model folder that contains information about the panorama.
     * @return Bundle with the values needed to run a panorama.
     */
    public static Bundle buildArguments(PanoramaBlock panoramaBlock) {
        final Bundle DialogBundle = new Bundle();
        final int numAssets = panoramaBlock.gridSize;
        DialogBundle.putInt("num-assets", numAssets);
        DialogBundle.putFloat("initfov", panoramaBlock.startYaw);
        DialogBundle.putFloat("minfov", panoramaBlock.startPitch);
        DialogBundle.putFloat("maxfov", panoramaBlock.fieldOfView);
        DialogBundle.putInt("rotatex", panoramaBlock.startX);
        DialogBundle.putInt("rotatey", panoramaBlock.startY);
        DialogBundle.putInt("downlimit", panoramaBlock.downLimit);
        DialogBundle.putInt("uplimit", panoramaBlock.upLimit);
        DialogBundle.putInt("leftlimit", panoramaBlock.leftLimit);
        DialogBundle.putInt("rightlimit", panoramaBlock.rightLimit);
        DialogBundle.putStringArrayList("imagepaths", (ArrayList) panoramaBlock.imageUrls);
        DialogBundle.putBoolean("usegyro", panoramaBlock.touchToToggle);
        return DialogBundle;
    }


    @Override
    /**
     * resumes the panorama.
     */
    protected void onResume() {
        super.onResume();
        panorama.p();
    }

    @Override
    /**
     * Pauses the panorama.
     */
    protected void onPause() {
        panorama.q();
        super.onPause();
    }


    @Override
    /**
     * Releases the panorama before the activity is destroyed.
     */
    protected void onDestroy() {
        panorama.n();
        super.onDestroy();
    }

    @Override
    /**
     * Passes touch input to the panorama.
     * @return true or false, depending on if the panorama has a touch event. 
     */
    public boolean onTouchEvent(MotionEvent event) {
        return panorama.a(event);
    }
}
