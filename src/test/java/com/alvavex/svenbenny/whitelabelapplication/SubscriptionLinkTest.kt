package com.alvavex.svenbenny.whitelabelapplication

import android.content.Intent
import android.net.Uri
import org.junit.Test

/** A push message's link to the subscriptions popup, tapped while the app is not running. */
class SubscriptionLinkTest : MainScreenTest() {
    override fun beforeStart() = setOnline(true)

    override val startIntent: Intent? = Intent(Intent.ACTION_VIEW, Uri.parse("internal://subscriptions/open"))

    @Test
    fun theLinkOpensThePopupThatFillsWhenTheCatalogueArrives() {
        val popup = { activity.get().supportFragmentManager.findFragmentByTag("SubscriptionsPopup")?.view }
        await { popup() != null }
        await { texts(popup()!!).containsAll(listOf("One year", "\$24.99")) }
    }
}
