/*
 * Handles AdMarvel interstitial callbacks for one BaseIssueActivity. A received ad is shown on
 * that activity if it is still available, and the launched AdMarvelActivity is stored on the
 * activity. When the ad closes, that stored activity is finished. The other callbacks do nothing.
 */
package com.alvavex.svenbenny.applib

import com.admarvel.android.ads.AdMarvelActivity
import com.admarvel.android.ads.AdMarvelAd
import com.admarvel.android.ads.AdMarvelInterstitialAds
import com.admarvel.android.ads.AdMarvelUtils

class AdMarvelListener(private val activity: BaseIssueActivity) : AdMarvelInterstitialAds.AdMarvelInterstitialAdListener {

    override fun onCloseInterstitialAd(adMarvelInterstitialAds: AdMarvelInterstitialAds) {
        // This only finishes something if onAdmarvelActivityLaunched stored an activity earlier;
        // otherwise closing the ad has no effect.
        if (BaseIssueActivity.getAdMarvelActivity(activity) != null) {
            BaseIssueActivity.getAdMarvelActivity(activity)!!.finish()
        }
    }

    override fun onAdmarvelActivityLaunched(adMarvelActivity: AdMarvelActivity, adMarvelInterstitialAds: AdMarvelInterstitialAds) {
        // Stored here so that onCloseInterstitialAd can later look up this activity and finish it.
        BaseIssueActivity.setAdMarvelActivity(activity, adMarvelActivity)
    }

    override fun onInterstitialDisplayed(adMarvelInterstitialAds: AdMarvelInterstitialAds) { }
    override fun onInterstitialAdUnloaded(adMarvelInterstitialAds: AdMarvelInterstitialAds) { }
    override fun onClickInterstitialAd(clickUrl: String, adMarvelInterstitialAds: AdMarvelInterstitialAds) { }
    override fun onReceiveInterstitialAd(adNetwork: AdMarvelUtils.SDKAdNetwork, adMarvelInterstitialAds: AdMarvelInterstitialAds, adMarvelAd:AdMarvelAd) {
        // Checked first, so display is only requested when the ads object reports an ad is ready.
        if (adMarvelInterstitialAds.isInterstitialAdAvailable) {
            adMarvelInterstitialAds.displayInterstitial(activity, adNetwork, adMarvelAd)
        }
    }

    override fun onFailedToReceiveInterstitialAd(adNetwork: AdMarvelUtils.SDKAdNetwork, adMarvelInterstitialAds: AdMarvelInterstitialAds, errorCode: Int, errorReason: AdMarvelUtils.ErrorReason) { }
    override fun onRequestInterstitialAd(adMarvelInterstitialAds: AdMarvelInterstitialAds) { }


}
