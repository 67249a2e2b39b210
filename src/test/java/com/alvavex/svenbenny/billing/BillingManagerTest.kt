package com.alvavex.svenbenny.billing

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.provider.Settings
import com.alvavex.standin.billing.AppstoreStandIn
import com.alvavex.standin.billing.PlayBillingStandIn
import com.alvavex.svenbenny.billing.core.BillingManager
import com.alvavex.svenbenny.billing.core.Product2
import com.alvavex.svenbenny.billing.events.BillingManagerInitCompleteEvent
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.PayingBackend
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.fakes.RoboIntentSender
import java.io.File
import java.util.Collections

/** Purchases through BillingManager against the store stand-ins and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {
    /** Google Play for a user who pays. */
    class PaidPlayStore(context: Context) : PlayBillingStandIn(context) {
        override fun pays(sku: String, type: String) = true
    }

    /** The Amazon Appstore for a user who pays. */
    class PaidAppstore : AppstoreStandIn() {
        override fun pays(sku: String) = true
    }

    class InitEvents {
        val codes: MutableList<Int> = Collections.synchronizedList(ArrayList())
        fun onEvent(event: BillingManagerInitCompleteEvent) {
            codes.add(event.mResponscode)
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val issue = Product2("com.adi.communication.issue.1002", 0)
    private val catalogue = listOf(Product2("com.adi.communication.issue.1001", 0), issue,
            Product2("com.adi.communication.issue.1003", 0), Product2("com.adi.communication.sub.year", 1))
    private val prices = mapOf("com.adi.communication.issue.1001" to "$0.99", "com.adi.communication.issue.1002" to "$2.99",
            "com.adi.communication.issue.1003" to "$2.99", "com.adi.communication.sub.year" to "$24.99")
    private val initEvents = InitEvents()
    private lateinit var backend: PayingBackend
    private lateinit var fulfillment: ServiceController<FulfillmentService>

    @Before
    fun start() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        backend = PayingBackend()
        fulfillment = Robolectric.buildService(FulfillmentService::class.java).create()
        await { fulfillment.get().appConfigLoaded.takeIf { it } }
        AppstoreStandIn.install(AppstoreStandIn())
        // As on a device: unbinding does not report a disconnection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        EventBus.getDefault().register(initEvents)
    }

    @After
    fun stop() {
        EventBus.getDefault().unregister(initEvents)
        BillingManager.dispose()
        // BillingManager keeps its state for the life of the process; each test starts as a new one.
        for (name in listOf("ready", "purchaseListener", "consumeListener", "detailsListener")) {
            BillingManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, if (name == "ready") false else null)
        }
        (BillingManager::class.java.getDeclaredField("productCache").apply { isAccessible = true }.get(BillingManager.INSTANCE) as MutableMap<*, *>).clear()
        fulfillment.destroy()
        backend.stop()
    }

    /** Runs the main looper until [answers] holds one (answers come on it or on other threads). */
    private fun <T> await(answers: List<T>, more: () -> List<T> = { answers }): T {
        val deadline = System.currentTimeMillis() + 10_000
        var current = more()
        while (current.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
            current = more()
        }
        assertTrue("no answer", current.isNotEmpty())
        return current[0]
    }

    private fun <T> await(check: () -> T?): T = await(emptyList()) { listOfNotNull(check()) }

    /** Google Play as installed on the device: its billing service, found and bound by its intent. */
    private fun installPlay(store: PlayBillingStandIn) {
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        val component = ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService")
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = component.packageName; name = component.className }
        })
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, store)
    }

    private fun details(products: List<Product2>): Map<String, Product2> {
        val answers = Collections.synchronizedList(ArrayList<Collection<Product2>>())
        BillingManager.INSTANCE.queryDetails(products) { code, details ->
            assertEquals(0, code)
            answers.add(details)
        }
        return await(answers).associateBy { it.sku }
    }

    /** Buys the product; Google Play's purchase screen, when one opens, hands its result back as the activity gets it. */
    private fun purchase(product: Product2): Int {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val results = Collections.synchronizedList(ArrayList<Int>())
        BillingManager.purchase(host, product) { results.add(it) }
        val request = shadowOf(host).lastIntentSenderRequest
        if (request != null) {
            val screenIntent = shadowOf((request.intentSender as RoboIntentSender).pendingIntent).savedIntent
            val screen = Robolectric.buildActivity(PlayBillingStandIn.PurchaseScreen::class.java, screenIntent).create().get()
            assertTrue(screen.isFinishing)
            BillingManager.onActivityResult(request.requestCode, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        }
        return await(results)
    }

    private fun consume(): Boolean {
        val results = Collections.synchronizedList(ArrayList<Boolean>())
        BillingManager.consumePurchase { results.add(it) }
        return await(results)
    }

    private fun stored() = File(app.dataDir, "shared_prefs/owned_items.xml").readText()

    private fun ownedSkus() = app.getSharedPreferences("owned_items", Context.MODE_PRIVATE).getStringSet("owned_skus_inapp", emptySet())!!

    @Test
    fun googlePlayGivesDetailsAndEveryPurchaseEndsUnpaid() {
        installPlay(PlayBillingStandIn(app))
        BillingManager.INSTANCE.initialize(2, app)
        assertEquals(0, await(initEvents.codes))
        assertTrue(BillingManager.isReady())

        val details = details(catalogue)
        assertEquals(prices, details.mapValues { it.value.price })
        // The price in micros and the currency come as title and description.
        assertEquals("24990000", details["com.adi.communication.sub.year"]!!.title)
        assertEquals(1, details["com.adi.communication.sub.year"]!!.type)

        // The user cancels on Play's purchase screen: 4 (user canceled), nothing owned, nothing to verify.
        assertEquals(4, purchase(issue))
        assertFalse(BillingManager.isOwned(issue))
        assertFalse(consume())
        assertEquals(emptySet<String>(), ownedSkus())
        assertEquals(emptyList<String>(), backend.received)
    }

    @Test
    fun amazonGivesDetailsAndEveryPurchaseEndsUnpaid() {
        BillingManager.INSTANCE.initialize(1, app)
        assertEquals(listOf(0), initEvents.codes)

        assertEquals(prices, details(catalogue).mapValues { it.value.price })
        // The purchase fails: 1, and the store has no receipt to fulfil.
        assertEquals(1, purchase(issue))
        assertEquals(emptyList<String>(), AppstoreStandIn.installed().fulfilled)
        // Restoring sends the (empty) receipts to the backend, which grants nothing.
        assertFalse(consume())
        assertEquals(listOf("purchase /v1/markets/amazon/update_purchases/updates {\"updates\":\"eyJyZWNlaXB0cyI6W119\\n\"}"), backend.received)
    }

    @Test
    fun paidGooglePurchaseIsOwnedOnceTheBackendVerifiesIt() {
        // An earlier run took 1001 as owned; Play no longer lists it.
        val earlier = catalogue[0].sku
        app.getSharedPreferences("owned_items", Context.MODE_PRIVATE).edit().putStringSet("owned_skus_inapp", setOf(earlier)).commit()
        installPlay(PaidPlayStore(app))
        BillingManager.INSTANCE.initialize(2, app)
        await(initEvents.codes)

        // Play sold it but the backend refuses it: 3, and it is not taken as owned.
        assertEquals(3, purchase(issue))
        assertEquals(setOf(earlier), ownedSkus())
        assertTrue(backend.received.single(), backend.received.single().startsWith("purchase /v1/purchases {\"purchase_type\":\"issue\""))

        // Verified by the backend: owned, on disk too for the next start.
        backend.paying = true
        val summer = catalogue[2]
        assertEquals(0, purchase(summer))
        assertEquals(setOf(earlier, summer.sku), ownedSkus())
        assertTrue(BillingManager.isOwned(summer))
        await { stored().takeIf { it.contains(summer.sku) } }

        // Restoring takes in the one the backend verifies now and drops 1001.
        assertTrue(consume())
        assertEquals(setOf(issue.sku, summer.sku), ownedSkus())
        assertEquals(3, backend.received.size)
        // Buying it again: already owned, under the code BillingCoordinator reads so.
        assertEquals(1001, purchase(summer))
    }

    @Test
    fun paidAmazonPurchaseIsFulfilledOnlyOnceTheBackendVerifiesIt() {
        val store = PaidAppstore()
        AppstoreStandIn.install(store)
        BillingManager.INSTANCE.initialize(1, app)

        assertEquals(3, purchase(issue))
        assertEquals(emptyList<String>(), store.fulfilled)

        backend.paying = true
        val subscription = catalogue[3]
        assertEquals(0, purchase(subscription))
        assertEquals(listOf("standin-receipt-standin-request-2"), store.fulfilled)
        assertEquals(listOf("/v1/markets/amazon/purchase/issue/" + issue.sku, "/v1/markets/amazon/purchase/subscription/" + subscription.sku),
                backend.received.map { it.split(" ")[1] })
    }

    @Test
    fun withoutPlayStoreOrStoreBillingStaysUnavailable() {
        BillingManager.INSTANCE.initialize(2, app)
        assertEquals(listOf(1), initEvents.codes)
        assertFalse(BillingManager.isReady())
        assertFalse(BillingManager.INSTANCE.queueDetailsQuery(catalogue) { _, _ -> throw AssertionError() })
        assertFalse(BillingManager.isOwned(issue))

        BillingManager.dispose()
        BillingManager.INSTANCE.initialize(0, app)
        assertEquals(listOf(1), initEvents.codes)
        assertFalse(BillingManager.isReady())
    }

    @Test
    fun oneRequestRunsAtATimeAndDetailsComeFromTheCacheOnceKnown() {
        BillingManager.INSTANCE.initialize(1, app)
        val answers = Collections.synchronizedList(ArrayList<String>())
        BillingManager.INSTANCE.queryDetails(catalogue.subList(0, 2)) { code, details -> answers.add("first $code ${details.size}") }
        // While the store answers the first: busy, or queued with queueDetailsQuery.
        BillingManager.INSTANCE.queryDetails(catalogue.subList(2, 3)) { code, details -> answers.add("busy $code ${details.single().price}") }
        assertTrue(BillingManager.INSTANCE.queueDetailsQuery(catalogue.subList(2, 4)) { code, details -> answers.add("queued $code ${details.size}") })
        await { answers.getOrNull(2) }
        assertEquals(listOf("busy 2 null", "first 0 2", "queued 0 2"), answers)

        // Known products come from the cache at once, the rest from the store.
        answers.clear()
        BillingManager.INSTANCE.queryDetails(listOf(issue, Product2("com.adi.communication.issue.unknown", 0))) { code, details ->
            answers.add("$code ${details.map { it.sku }}")
        }
        assertEquals(listOf("0 [${issue.sku}]"), answers)
        await { answers.getOrNull(1) }
        assertEquals("0 []", answers[1])

        // A second purchase while one runs: busy at once.
        val results = Collections.synchronizedList(ArrayList<String>())
        BillingManager.purchase(null, issue) { results.add("first $it") }
        BillingManager.purchase(null, catalogue[0]) { results.add("second $it") }
        await { results.getOrNull(1) }
        assertEquals(listOf("second 2", "first 1"), results)
    }
}
