/*
 * Subclasses h for one zone, with three overrides. a() asks the shared interstitial-ads object for
 * a new ad, but only when admarvel is enabled and the partner ID, site ID and ads object are all
 * set. b() passes the zone and the stored listener to a_2.a, and a(g) calls a() on the object it
 * is given.
 */
package com.alvavex.svenbenny.applib

import com.adcolony.sdk.a_2
import com.adcolony.sdk.g
import com.adcolony.sdk.h

class AdColonyListener(private val activity: BaseIssueActivity, private val zoneId: String) : h() {

    override fun a() {
        if (activity.admarvelEnabled) {
            if(BaseIssueActivity.getAdPartnerId() != null && BaseIssueActivity.getAdSiteId() != null)
                if(BaseIssueActivity.getInterstitialAds() != null)
                    BaseIssueActivity.getInterstitialAds()!!.requestNewInterstitialAd(BaseIssueActivity.getAppContext(),
                            BaseIssueActivity.getAdExtras(), BaseIssueActivity.getAdPartnerId(),
                            BaseIssueActivity.getAdSiteId())
        }
    }

    override fun b() {
        // Throws if BaseIssueActivity holds no listener, because of the !! assertion.
        a_2.a(zoneId, BaseIssueActivity.getAdColonyListener()!!)
    }

    override fun a(ad: g) {
        ad.a()
    }
}
