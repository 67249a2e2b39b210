/*
 * Checks FulfillmentService under Robolectric against a local HTTP backend, PayingBackend, which
 * @Before starts fresh for each test and @After stops. Each test binds the service through its
 * LocalBinder and calls an asynchronous method with a callback that appends its answer to a list.
 * await then runs the main looper until that list fills. The config, library and subscriptions
 * helpers wrap this pattern, and library saves the session token first so the backend answers for
 * that user. Tests that stop the backend and serve their own on BackendStandIn.PORT can only bind
 * that port after stop() has freed it.
 */
package com.alvavex.svenbenny.serviceplus

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.alvavex.fulfillmentkit.util.CacheUtils
import com.alvavex.standin.backend.BackendStandIn
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.serviceplus.pojos.CheckAccess
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.net.InetSocketAddress

/** The backend stand-in for a user whose store purchases it verifies as paid once [paying] is set. */
class PayingBackend : BackendStandIn() {
    @Volatile
    var paying = false

    /**
     * This override decides what the backend answers to purchase verification, so flipping paying
     * turns the 402 answer into a success.
     */
    override fun paid() = paying
}

/** FulfillmentService against the backend stand-in (stubs/backend holds its data). */
@RunWith(RobolectricTestRunner::class)
class FulfillmentServiceTest {
    private lateinit var backend: PayingBackend
    private val controllers = ArrayList<ServiceController<FulfillmentService>>()

    @Before
    fun startBackend() {
        // A device always has an ANDROID_ID (the user agent carries it); Robolectric has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // The backend is built after ANDROID_ID is set and before any bind, so the service's first
        // request from onCreate finds it listening. errorAnswersReachTheFailurePaths builds a
        // second one and expects it to answer, so building one also starts it.
        backend = PayingBackend()
    }

    @After
    fun stop() {
        // The services are destroyed first, then the backend is stopped, whichever instance the
        // test left in the field.
        controllers.forEach { it.destroy() }
        backend.stop()
    }

    /** Creates the service and binds to it as the app does; onCreate asks for the config. */
    private fun bind(): FulfillmentService {
        val intent = Intent(RuntimeEnvironment.getApplication(), FulfillmentService::class.java)
        // create() runs onCreate, which per the doc comment sends the config request; onBind's
        // result is cast to FulfillmentService.LocalBinder to reach the service.
        val controller = Robolectric.buildService(FulfillmentService::class.java, intent).create()
        controllers.add(controller)
        return (controller.get().onBind(intent) as FulfillmentService.LocalBinder).service
    }

    /** Runs the main looper, where the answers arrive, until [answers] holds one. */
    private fun <T> await(answers: List<T>): T {
        // The wait is bounded at 10 s. idle() runs the callbacks posted to the main looper, and
        // the short sleep lets network threads progress between passes. Only the first answer is
        // returned; any later ones are ignored.
        val deadline = System.currentTimeMillis() + 10_000
        while (answers.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // On timeout this fails with "no answer" instead of returning.
        assertTrue("no answer", answers.isNotEmpty())
        return answers[0]
    }

    /**
     * A null result means the listener was handed no config, as in the no-backend test.
     */
    private fun config(service: FulfillmentService): AppConfig? {
        val configs = ArrayList<AppConfig?>()
        service.fetchAppConfig(object : ServicePlusCallbacks.AppConfigCallback {
            override fun onAppConfigLoaded(appConfig: AppConfig?) {
                configs.add(appConfig)
            }
        })
        return await(configs)
    }

    private fun library(service: FulfillmentService, token: String): Library {
        // The token is saved before the fetch so the library is the one the backend keeps for that
        // user.
        service.saveSessionToken(token)
        val libraries = ArrayList<Library?>()
        service.fetchLibrary(object : ServicePlusCallbacks.LibraryCallback {
            override fun onLibraryLoaded(library: Library?) {
                libraries.add(library)
            }
        }, true)
        // The !! fails the test if the callback delivered a null library.
        return await(libraries)!!
    }

    /**
     * onFailure is recorded as null so a failure ends the wait at once instead of timing out. A
     * null result therefore means failure, distinct from an empty list.
     */
    private fun subscriptions(service: FulfillmentService, ids: List<Long>): List<ServicePlusSubscription>? {
        val answers = ArrayList<List<ServicePlusSubscription>?>()
        service.fetchSubscriptions(ids, object : ServicePlusCallbacks.SubscriptionsCallback {
            override fun onSubscriptionsLoaded(subscriptions: List<ServicePlusSubscription>) {
                answers.add(subscriptions)
            }

            override fun onFailure() {
                answers.add(null)
            }
        })
        return await(answers)
    }

    @Test
    fun boundServiceLoadsConfigAndLibraryForItsListeners() {
        val service = bind()
        val config = config(service)!!
        // appConfigLoaded only turns true once a config has arrived; the no-backend test checks
        // the false case.
        assertTrue(service.appConfigLoaded)
        // The config's request size replaces the resource's (20).
        assertEquals(25, service.maxRequestSize)
        // The config's template, filled for issue 7 with false, points at the local backend.
        assertEquals("http://127.0.0.1:18080/images/issues/7/600x",
                ServicePlusUtils.formatImageUrl(config.issue_image_url_template, 7, false))
        assertEquals("production", config.subscriptionApiState)
        // The prefix and suffix are checked separately because the middle of the user agent
        // carries device values such as ANDROID_ID.
        assertTrue(service.userAgent!!, service.userAgent!!.startsWith("adi-magazine 1.0 (GooglePlay "))
        assertTrue(service.userAgent!!.endsWith("; adi-magazine-key)"))

        val library = library(service, "subscriber-token")
        // The service keeps the very Library object it handed to the callback, not a copy.
        assertSame(library, service.library)
        // 1002 and 1003 come with the subscription; the access to 1001 expired in 2020 and is dropped.
        assertEquals(listOf(1002L, 1003L), library.entitlements)
        assertEquals(listOf(1002L, 1003L), library.available_issues)
        assertEquals(listOf(2001L), library.activeSubscriptionProducts)
    }

    @Test
    fun unknownSessionTokenGetsNoEntitlements() {
        val library = library(bind(), "no-such-token")
        // An unknown token still sees every issue as available (1001 to 1003), but it is entitled
        // to none. The subscriber above sees only 1002 and 1003.
        assertEquals(listOf(1001L, 1002L, 1003L), library.available_issues)
        assertEquals(emptyList<Long>(), library.entitlements)
        assertEquals(emptyList<Long>(), library.activeSubscriptionProducts)
    }

    @Test
    fun aLibraryBannerWithAnExtraKeyStillParses() {
        // Stopping the backend frees its port for this test's own server, which answers every path
        // with the same one-banner JSON.
        backend.stop()
        val answer = """{"banners":[{"image":"b.png","target":"_blank","link":"internal://issue/1002"}]}""".toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", BackendStandIn.PORT), 0)
        server.createContext("/") { it.sendResponseHeaders(200, answer.size.toLong()); it.responseBody.use { out -> out.write(answer) } }
        server.start()
        try {
            // single() fails unless exactly one banner was parsed.
            val banner = library(bind(), "subscriber-token").banners!!.single()
            assertEquals("internal://issue/1002", banner.link)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun catalogueAnswersFoldersCategoriesIssuesAndSubscriptions() {
        val service = bind()
        val answers = ArrayList<Folders?>()
        service.loadFolders(object : ServicePlusCallbacks.FoldersCallback {
            override fun onFoldersLoaded(folders: Folders?) {
                answers.add(folders)
            }
        })
        // foldersData is the top level; the year folder's subfolders are read both as
        // subFoldersData and as sub_folders, at index 0.
        val top = await(answers)!!.foldersData
        assertEquals("2024", top[0].name)
        assertEquals("Summer", top[0].subFoldersData[0].name)
        assertEquals(listOf(1003L), top[0].sub_folders[0].issue_ids)

        // categories is an RxJava observable; toBlocking().single() waits for its one emission and
        // fails if there are several.
        assertEquals(listOf("Travel", "Food"), service.categories.toBlocking().single().categories!!.map { it.name })

        // Issues by ids, as WhiteLabelManager asks for them.
        val issues = service.backendService!!.getIssues(CacheUtils.join(listOf(1003L, 1001L)))
                .map { service.convertIssues(it) }.toBlocking().single()
        // The titles follow the order of the ids asked for (1003, then 1001), not numeric order.
        assertEquals(listOf("Summer Issue", "Sample Issue"), issues.map { it.title })
        assertEquals("http://127.0.0.1:18080/archives/sample.zip", issues[1].content_url)

        // The !! fails the test if the backend answered with a failure.
        val subscription = subscriptions(service, listOf(2001L))!!.single()
        assertEquals("One year", subscription.title)
        assertEquals("com.adi.communication.sub.year", subscription.getProductIdentifier("google"))
        assertTrue(subscription.displayInIssuesGrid())
    }

    @Test
    fun accessCheckRegistrationAndFinishedDownloadReachTheBackend() {
        val service = bind()
        // The config is loaded first, since calls that need it fail without a request. The library
        // load saves "revoked-token", which the later requests carry and for which the backend
        // reports access as revoked.
        config(service)
        library(service, "revoked-token")

        // As ProductAccessController checks access.
        val access = ArrayList<CheckAccess?>()
        val callback = object : ServicePlusCallbacks.CheckAccessCallback {
            override fun onCheckAccessLoaded(checkAccess: CheckAccess?) {
                access.add(checkAccess)
            }
        }
        // The listener is registered and accessLoading is set before enqueuing, in the order
        // ProductAccessController uses; AccessCheckCallback then delivers the answer to this
        // callback.
        service.checkAccessListeners.add(callback)
        service.accessLoading = true
        service.backendService!!.getAccessRevokedCall().enqueue(FulfillmentService.AccessCheckCallback(service, callback))
        assertTrue(await(access)!!.access_revoked)

        val results = ArrayList<String>()
        service.updateRegistrationId("push-1", object : ServicePlusCallbacks.ActionCallback {
            override fun onSuccess() { results.add("registered") }
            override fun onFailure() { results.add("not registered") }
        })
        assertEquals("registered", await(results))
        // The list is cleared so the next await waits for the download report instead of returning
        // "registered" again.
        results.clear()
        service.notifyDownloadComplete(1001, 5001, object : ServicePlusCallbacks.RetryCallback {
            override fun onRetry() { results.add("reported") }
            override fun onCancel() { results.add("not reported") }
        })
        assertEquals("reported", await(results))
        // received lists the requests in arrival order. The registration carries the push id; the
        // download report carries the issue id, the 5001 and the session token.
        assertEquals(listOf("device push-1", "download_complete 1001/5001 revoked-token"), backend.received)
    }

    @Test
    fun storePurchasesAreVerifiedUnpaidUntilPaidAndSubscriptionsCancel() {
        val service = bind()
        config(service)
        val receipt = "{\"productId\":\"com.adi.communication.issue.1002\"}"
        // Before paying is set, Google verification returns false and the Amazon issue call
        // answers HTTP 402.
        assertFalse(service.verifyGooglePurchase(FulfillmentService.issueType, receipt, "signature"))
        assertEquals(402, service.backendService!!.verifyAmazonIssuePurchaseCall("com.adi.communication.issue.1002",
                mapOf("receipt_id" to "r-1")).execute().code())

        backend.paying = true
        assertTrue(service.verifyGooglePurchase(FulfillmentService.issueType, receipt, "signature"))
        // Cancelling returns true only for a subscription product the backend knows.
        assertTrue(service.cancelGoogleSubscription("com.adi.communication.sub.year"))
        assertFalse(service.cancelGoogleSubscription("com.adi.communication.sub.none"))
    }

    @Test
    fun errorAnswersReachTheFailurePaths() {
        // The backend is stopped before bind, so the config request sent from onCreate fails.
        backend.stop()
        val service = bind()
        // No backend: the listener gets no config, and calls that need one fail without a request.
        assertNull(config(service))
        assertFalse(service.appConfigLoaded)
        val results = ArrayList<String>()
        service.updateRegistrationId("push-1", object : ServicePlusCallbacks.ActionCallback {
            override fun onSuccess() { results.add("registered") }
            override fun onFailure() { results.add("not registered") }
        })
        // The failure has already been delivered, with no await, because the call fails before
        // sending any request.
        assertEquals(listOf("not registered"), results)

        // The backend answers 404 for subscription ids it does not know.
        backend = PayingBackend()
        assertNull(subscriptions(service, listOf(9999L)))
    }
}
