package com.adi.communication

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alvavex.standin.backend.BackendStandIn
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.mibkit.ShadowXml
import com.alvavex.svenbenny.whitelabelapplication.ShadowDeviceFilter
import com.alvavex.svenbenny.whitelabelapplication.installPlayStore
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The app's start under Robolectric, its host here (README: start command). Robolectric creates the
 * manifest's Application; this starts the manifest's launcher activity, prints the texts on screen
 * and saves a screenshot to target/screenshot.png. Left out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowXml::class, ShadowDeviceFilter::class])
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Application started: ${app.javaClass.name}")
        BackendStandIn.start()
        println("Backend stand-in on 127.0.0.1:${BackendStandIn.PORT}")
        // A device always has an ANDROID_ID (FulfillmentService's user agent carries it); Robolectric has none.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val name = launch.component!!.className
        val launcher = try {
            Class.forName(name).asSubclass(Activity::class.java)
        } catch (e: ClassNotFoundException) {
            println("The launcher activity $name is not in the build yet: only the Application was started.")
            return
        }
        // The services the app binds, created and handed to whoever binds them, as the system would, and Google Play's.
        listOf(FulfillmentService::class.java, FavoritesService::class.java, MIBDownloadService::class.java).forEach { bindable(it) }
        installPlayStore(app)
        val activity = Robolectric.buildActivity(launcher, Intent(launch)).setup().get()
        // The main looper runs for a few seconds: the backend's answers and the screens arrive on it.
        val until = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val root = activity.window.decorView
        println("On screen in $name:")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun <T : Service> bindable(type: Class<T>) {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, type)
        val service = Robolectric.buildService(type, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, type), service.onBind(intent))
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
