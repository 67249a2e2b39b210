// Stand-in for Google Mobile Ads of Play services (not served here): ads show nothing.
package com.google.android.gms.ads;

public final class AdSize {

	public AdSize(int width, int height) {
	}
}
