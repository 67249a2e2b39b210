/*
 * Sends the install-referrer broadcast to the application and checks what ReferrerStore keeps: a
 * referrer carrying utm_source is stored, and a later one without it leaves the stored value
 * unchanged.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallReferrerReceiverTest {
    private fun broadcast(referrer: String) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer))
        // Idling the main looper delivers the broadcast to the manifest's receiver before the
        // assertions read ReferrerStore.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The manifest's receiver stores a campaign referrer; one without utm_source leaves it. */
    @Test
    fun installReferrerBroadcastStoresCampaignReferrer() {
        broadcast("utm_source=newsletter&utm_medium=email")
        assertEquals("utm_source=newsletter&utm_medium=email", ReferrerStore.referrerName)

        broadcast("gclid=1234")
        assertEquals("utm_source=newsletter&utm_medium=email", ReferrerStore.referrerName)
    }
}
