// Stand-in for Google Mobile Ads of Play services (not served here): an empty view that loads
// nothing; ads show nothing.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {

	private String adUnitId;

	public PublisherAdView(Context context) {
		super(context);
	}

	public void setAdSizes(AdSize... sizes) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd(PublisherAdRequest request) {
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
