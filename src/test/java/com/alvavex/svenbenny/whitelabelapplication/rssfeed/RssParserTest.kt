/*
 * Checks that RssParser reads the feed whose address comes from the app config served by
 * BackendStandIn. A BackendStandIn is started before each test and stopped after it. feedUrl binds
 * a Robolectric-built FulfillmentService, asks it for the app config and pumps the main looper
 * until the callback delivers one. Only then is the feed URL read and parsed.
 */
package com.alvavex.svenbenny.whitelabelapplication.rssfeed

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.alvavex.standin.backend.BackendStandIn
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.ServicePlusCallbacks
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The RSS section's feed: its address from the app config, its items from the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RssParserTest {
    private lateinit var backend: BackendStandIn

    @Before
    fun startBackend() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        backend = BackendStandIn.start()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /**
     * Returns the RSS address from a freshly fetched AppConfig, and fails the test if that config
     * has the feed switched off.
     */
    private fun feedUrl(): String {
        val intent = Intent(RuntimeEnvironment.getApplication(), FulfillmentService::class.java)
        val controller = Robolectric.buildService(FulfillmentService::class.java, intent).create()
        val service = (controller.get().onBind(intent) as FulfillmentService.LocalBinder).service
        val configs = ArrayList<AppConfig?>()
        service.fetchAppConfig(object : ServicePlusCallbacks.AppConfigCallback {
            override fun onAppConfigLoaded(appConfig: AppConfig?) {
                configs.add(appConfig)
            }
        })
        // Polls for up to 10 s, idling the main looper every 5 ms so callbacks posted to it run.
        // If no config arrives, configs[0] throws on the empty list.
        val deadline = System.currentTimeMillis() + 10_000
        while (configs.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The service is destroyed before parsing, since the URL string is all the test keeps.
        controller.destroy()
        assertTrue(configs[0]!!.isRssFeedEnabled)
        return configs[0]!!.rssFeedUrl
    }

    /** Items of the channel only, texts trimmed, the image from the item's media tag. */
    @Test
    fun readsTheItemsOfTheConfiguredFeed() {
        val items = RssParser.parse(feedUrl())

        assertEquals(listOf("The spring issue is out", "Letters to the editor"), items.map { it.title })
        assertEquals("https://www.example.com/news/spring-issue", items[0].link)
        assertEquals("Forty pages on gardens, tools and the first harvest.", items[0].description)
        assertEquals("https://www.example.com/news/spring-issue.jpg", items[0].imageUrl)
        assertNull(items[1].imageUrl)
    }
}
