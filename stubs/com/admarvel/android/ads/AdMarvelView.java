// Stand-in for the AdMarvel ads SDK (Opera Mediaworks, served by no registry): an empty view; ads
// show nothing.
package com.admarvel.android.ads;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.Map;

public class AdMarvelView extends FrameLayout {

	public AdMarvelView(Activity activity, AdSize size) {
		super(activity);
	}

	public void requestNewAd(Map<String, Object> params, String partnerId, String siteId) {
	}

	public void resume(Activity activity) {
	}

	public void pause(Activity activity) {
	}

	public void destroy() {
	}
}
