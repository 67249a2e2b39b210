package com.alvavex.svenbenny.applib

import com.adcolony.sdk.a_2

/**
 * Shows an interstitial ad over the issue activity at the moments the screens choose: from
 * AdColony when the brand names a zone, else from AdMarvel when the app config names a site.
 */
class InterstitialHelper private constructor() {

    /** The started issue activity, set while it exists. */
    var activity: BaseIssueActivity? = null

    fun show() {
        val activity = activity ?: return
        val adColonyListener = BaseIssueActivity.getAdColonyListener()
        if (adColonyListener != null) {
            a_2.a(activity.getString(R.string.adcolony_zone_id), adColonyListener)
        } else if (activity.admarvelEnabled) {
            BaseIssueActivity.getInterstitialAds()!!.requestNewInterstitialAd(BaseIssueActivity.getAppContext(),
                    BaseIssueActivity.getAdExtras(), BaseIssueActivity.getAdPartnerId(), BaseIssueActivity.getAdSiteId())
        }
    }

    companion object {
        @JvmStatic
        val instance = InterstitialHelper()
    }
}
