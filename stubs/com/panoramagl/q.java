// Stand-in for the PanoramaGL library (served by no registry here), under the names the code calls.
// An image of a panorama face.
package com.panoramagl;

import android.graphics.Bitmap;

public class q {

	public final Bitmap bitmap;

	public q(Bitmap bitmap, boolean copy) {
		this.bitmap = copy && bitmap != null ? bitmap.copy(bitmap.getConfig(), false) : bitmap;
	}
}
