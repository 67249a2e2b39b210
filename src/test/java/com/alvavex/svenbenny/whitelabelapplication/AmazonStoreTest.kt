/*
 * Runs the main screen of an Amazon build. A Resources shadow makes R.bool.store_amazon read true,
 * and beforeStart installs AppstoreStandIn before the activity starts. The test waits for
 * BillingCoordinator to report the "amazon" store. It then checks that the one-year subscription's
 * price shows in the grid beside the issue prices and in the subscriptions popup.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.res.Resources
import android.support.v4.app.DialogFragment
import com.adi.communication.R
import com.alvavex.standin.billing.AppstoreStandIn
import com.alvavex.svenbenny.mibkit.ShadowXml
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** The main activity of a build for the Amazon Appstore (bool store_amazon true), its stand-in behind it. */
@Config(shadows = [ShadowXml::class, ShadowDeviceFilter::class, AmazonStoreTest.AmazonBuild::class])
class AmazonStoreTest : MainScreenTest() {
    /** The app's resources as an Amazon build has them: store_amazon true, the rest as given. */
    @Implements(Resources::class)
    class AmazonBuild : ShadowResources() {
        /**
         * This is the Resources instance the shadow wraps; it is needed to reach the real
         * getBoolean.
         */
        @RealObject
        private lateinit var resources: Resources

        @Implementation
        protected fun getBoolean(id: Int): Boolean =
                id == R.bool.store_amazon || reflector(Given::class.java, resources).getBoolean(id)

        @ForType(Resources::class)
        interface Given {
            @Direct
            fun getBoolean(id: Int): Boolean
        }
    }

    /**
     * The AppstoreStandIn is installed in beforeStart, ahead of the activity start, so billing
     * finds it from startup.
     */
    override fun beforeStart() = AppstoreStandIn.install(AppstoreStandIn())

    @Test
    fun theSubscriptionShowsItsPriceInTheGridAndThePopup() {
        val host = activity.get()
        // The store must be settled before prices can show.
        await { BillingCoordinator.INSTANCE.storeName == "amazon" }
        // the grid's subscription row, beside the issues' prices
        await { texts(host.window.decorView).containsAll(listOf("One year", "\$24.99", "\$0.99")) }
        // the subscriptions popup
        EventBus.getDefault().post(SubscriptionPopupEvent())
        // This is a lambda so each poll looks the fragment up again; it stays null until the event
        // has been handled.
        val popup = { host.supportFragmentManager.findFragmentByTag("SubscriptionsPopup") as? DialogFragment }
        await { popup()?.dialog?.isShowing == true }
        assertEquals(listOf("One year", "Every issue for a year.", "\$24.99"), texts(popup()!!.dialog!!.window!!.decorView))
    }
}
