// Stand-in for the PanoramaGL library (served by no registry here), under the names the code calls.
// The panorama manager: it shows its content layout and keeps the scene and the sensor-rotation
// flag; there is no OpenGL rendering.
package com.panoramagl;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

public class r {

	private final Activity activity;
	/** the content layout id */
	public int c;
	/** the content view, made by o() */
	public View l;
	/** whether sensorial rotation runs */
	public boolean k;
	private e_2 panorama;

	public r(Activity activity) {
		this.activity = activity;
	}

	/** onCreate: inflates the content layout. */
	public void o() {
		l = activity.getLayoutInflater().inflate(c, null);
	}

	/** setPanorama */
	public void a(e_2 panorama) {
		this.panorama = panorama;
	}

	/** startSensorialRotation */
	public void k() {
		k = true;
	}

	/** stopSensorialRotation */
	public void l() {
		k = false;
	}

	/** onTouchEvent: consumed while a panorama is set. */
	public boolean a(MotionEvent event) {
		return panorama != null;
	}

	/** onResume */
	public void p() {
	}

	/** onPause */
	public void q() {
		k = false;
	}

	/** onDestroy */
	public void n() {
		panorama = null;
	}
}
