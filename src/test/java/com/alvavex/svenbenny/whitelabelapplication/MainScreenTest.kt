package com.alvavex.svenbenny.whitelabelapplication

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alvavex.standin.backend.BackendStandIn
import com.alvavex.standin.billing.PlayBillingStandIn
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.mibkit.ShadowXml
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.annotation.Config

/** Google Play as installed on the device: its billing service (the stand-in), found and bound by its intent. */
fun installPlayStore(app: Application) {
    val play = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
    val component = ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService")
    shadowOf(app.packageManager).addResolveInfoForIntent(play, ResolveInfo().apply {
        serviceInfo = ServiceInfo().apply { packageName = component.packageName; name = component.className }
    })
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(play, component, PlayBillingStandIn(app))
}

/** The main activity with the services it binds, Google Play's billing and the backend stand-in behind them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowXml::class, ShadowDeviceFilter::class])
abstract class MainScreenTest {
    protected val app = RuntimeEnvironment.getApplication()
    protected lateinit var backend: BackendStandIn
    private val services = ArrayList<ServiceController<out Service>>()
    protected lateinit var activity: ActivityController<WhiteLabelActivity>

    /** Creates the service and hands its binder to whoever binds it, as the system would. */
    private fun <T : Service> bindable(type: Class<T>) {
        val intent = Intent(app, type)
        val controller = Robolectric.buildService(type, intent).create()
        services.add(controller)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, type), controller.get().onBind(intent))
    }

    /** What a test needs in place before the activity starts. */
    protected open fun beforeStart() {}

    /** The intent the activity starts with: none, as from the launcher. */
    protected open val startIntent: Intent? = null

    @Before
    fun start() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        beforeStart()
        backend = BackendStandIn.start()
        bindable(FulfillmentService::class.java)
        bindable(FavoritesService::class.java)
        bindable(MIBDownloadService::class.java)
        installPlayStore(app)
        // The catalogue lives as long as the process: the products of an earlier test go.
        WhiteLabelManager.get()!!.resetProducts()
        activity = Robolectric.buildActivity(WhiteLabelActivity::class.java, startIntent).setup()
    }

    @After
    fun stop() {
        activity.pause().stop().destroy()
        services.forEach { it.destroy() }
        backend.stop()
    }

    /** Wi-Fi, not metered; or no network at all. */
    protected fun setOnline(online: Boolean) {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(if (online) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle() // the receivers take it before the test goes on
    }

    /** The grid cells of a screen. */
    protected fun cells(view: View): List<ProductItemView> = when (view) {
        is ProductItemView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { cells(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts a screen shows. */
    protected fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Runs the main looper, where answers and bindings arrive, until [done] holds. */
    protected fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(done())
    }
}
