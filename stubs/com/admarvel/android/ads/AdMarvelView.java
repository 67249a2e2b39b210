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

	public void setTextBorderColor(int color) {
	}

	public void setTextFontColor(int color) {
	}

	public void setTextBackgroundColor(int color) {
	}

	/**
	 * The listener is dropped, so no callback ever fires, whereas the real view reports its ad
	 * requests, receipts and failures to it.
	 */
	public void setListener(AdMarvelViewListener listener) {
	}

	public void focus() {
	}

	public interface AdMarvelViewListener {
		void onReceiveAd(AdMarvelView adView);

		void onRequestAd(AdMarvelView adView);

		void onFailedToReceiveAd(AdMarvelView adView, int errorCode, AdMarvelUtils.ErrorReason reason);

		void onClickAd(AdMarvelView adView, String clickDestinationUrl);

		void onAdUnloaded(AdMarvelView adView);

		void onExpand(AdMarvelView adView);

		void onClose(AdMarvelView adView);
	}
}
