/*
 * Handles the Play Store install-referrer broadcast. A referrer string containing utm_source is
 * saved through ReferrerStore, and the same intent is then passed to Localytics' ReferralReceiver
 * whether or not anything was saved.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.localytics.android.ReferralReceiver

class InstallReferrerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "com.android.vending.INSTALL_REFERRER") {
            if (intent.hasExtra("referrer")) {
                val referrer = intent.getStringExtra("referrer")
                if (referrer.contains("utm_source")) {
                    intent.getStringExtra("referrer")?.let {
                        // init has to come before saveReferrer, because saveReferrer writes
                        // through the editor that init creates.
                        ReferrerStore.init(context)
                        ReferrerStore.saveReferrer(it)
                    }
                }
            }

            // Localytics gets the referrer broadcast as well
            val callCatchLink = ReferralReceiver()
            callCatchLink.onReceive(context, intent)
        }
    }
}
