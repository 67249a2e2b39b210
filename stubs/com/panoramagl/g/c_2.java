// Stand-in for the PanoramaGL library (served by no registry here), under the names the code calls.
// Its utilities: loading a face image from a path or file: URL.
package com.panoramagl.g;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

public final class c_2 {

	/** getBitmap(context, path) */
	public static Bitmap a(Context context, String path) {
		Uri uri = Uri.parse(path);
		return BitmapFactory.decodeFile("file".equals(uri.getScheme()) ? uri.getPath() : path);
	}
}
