// Stand-in for the AdMarvel ads SDK (Opera Mediaworks, served by no registry): interstitials. A
// request tells the listener it was made and that no ad was found; nothing is ever shown.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class AdMarvelInterstitialAds {

	public interface AdMarvelInterstitialAdListener {
		void onCloseInterstitialAd(AdMarvelInterstitialAds ads);

		void onAdmarvelActivityLaunched(AdMarvelActivity activity, AdMarvelInterstitialAds ads);

		void onInterstitialDisplayed(AdMarvelInterstitialAds ads);

		void onInterstitialAdUnloaded(AdMarvelInterstitialAds ads);

		void onClickInterstitialAd(String clickUrl, AdMarvelInterstitialAds ads);

		void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, AdMarvelInterstitialAds ads, AdMarvelAd ad);

		void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, AdMarvelInterstitialAds ads, int errorCode, AdMarvelUtils.ErrorReason reason);

		void onRequestInterstitialAd(AdMarvelInterstitialAds ads);
	}

	private final AdMarvelInterstitialAdListener listener;

	public AdMarvelInterstitialAds(Context context, AdMarvelInterstitialAdListener listener) {
		this.listener = listener;
	}

	/**
	 * The context, extras and ids are ignored here, whereas the real SDK sends them with an ad
	 * request to its network.
	 */
	public void requestNewInterstitialAd(Context context, Map<String, Object> extras, String partnerId, String siteId) {
		listener.onRequestInterstitialAd(this);
		listener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, this, 204, AdMarvelUtils.ErrorReason.NO_AD_FOUND);
	}

	public boolean isInterstitialAdAvailable() {
		return false;
	}

	public void displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork network, AdMarvelAd ad) {
	}
}
