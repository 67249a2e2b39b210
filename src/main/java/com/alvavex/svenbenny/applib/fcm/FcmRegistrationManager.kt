/*
 * Keeps one push token for the app and sends it to a bound FulfillmentService, driven by activity
 * lifecycle callbacks. When a BaseIssueActivity starts and Play services report success, the
 * manager records that activity, loads any saved token, fetches one in the background if none is
 * known, and binds the service. Once the service connects and its app config is loaded, the token
 * goes out through updateRegistrationId. A failed call is retried after 10000 ms. A connectivity
 * event retries once the manager has started. The fields activity, registrationId, bound and
 * service are shared by every path, so most methods return early when one of them is unset.
 */
package com.alvavex.svenbenny.applib.fcm

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.TextUtils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.firebase.iid.FirebaseInstanceId
import com.localytics.android.Localytics
import com.alvavex.svenbenny.applib.BaseIssueActivity
import com.alvavex.svenbenny.applib.R2
import com.alvavex.svenbenny.applib.events.NetworkConnectivityEvent
import com.alvavex.svenbenny.applib.scheduling.ConnectivityHelper
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.ServicePlusCallbacks
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import de.greenrobot.event.EventBus
import java.lang.ref.WeakReference

class FcmRegistrationManager : Application.ActivityLifecycleCallbacks {
    /**
     * Null or empty means no token is known, which makes fetchTokenAndRegister start a background
     * fetch instead of calling the backend.
     */
    var registrationId: String? = null
    private var started: Boolean = false
    /**
     * This is true while boundActivities is non-empty. registerWithBackend calls the service only
     * when both this and service are set.
     */
    private var bound: Boolean = false
    /**
     * This holds the activities that actually called bindService, so onActivityStopped unbinds
     * only those and clears bound only when the last one leaves.
     */
    private val boundActivities = mutableSetOf<Activity>()
    /**
     * This is the latest started BaseIssueActivity, used as the Context for preferences and
     * connectivity. loadRegistrationId dereferences it with !!, so it throws while this is null.
     */
    private var activity: Activity? = null
    private var service: FulfillmentService.LocalBinder? = null

    /**
     * This is posted after a failed backend call. It gives up without an activity and reloads the
     * token from preferences when the in-memory one is empty.
     */
    private val registerRunnable = object : Runnable {
        override fun run() {
            if (activity == null) {
                Logger.warn(TAG, "Context was null when trying to register fcm id")
                return
            }
            if (TextUtils.isEmpty(registrationId)) {
                registrationId = loadRegistrationId()
                if (TextUtils.isEmpty(registrationId)) {
                    Logger.warn(TAG, "Unable to get fcm id, abort registration")
                    return
                }
            }
            registerWithBackend()
        }
    }
    private val registrationCallback = object : ServicePlusCallbacks.ActionCallback {
        override fun onSuccess() {
            Logger.info(TAG, "Successfully registered fcm id.")
        }

        override fun onFailure() {
            Logger.info(TAG, "Failed to register fcm id.")
            // Each failure schedules exactly one more attempt on the main thread, 10 * 1000 =
            // 10000 ms later.
            Handler(Looper.getMainLooper()).postDelayed(registerRunnable, RETRY_DELAY_MS)
        }
    }

    /**
     * Registration waits for both the binding and the app config. If the config is not loaded yet,
     * a one-shot listener defers fetchTokenAndRegister.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            service = binder as FulfillmentService.LocalBinder
            if (service!!.service.appConfigLoaded) {
                fetchTokenAndRegister()
            } else {
                // Wait for the app config before registering
                service!!.service.addAppConfigListener(object : ServicePlusCallbacks.AppConfigCallback {
                    override fun onAppConfigLoaded(config: AppConfig?) {
                        // The listener removes itself first, so a later config reload does not
                        // trigger another registration.
                        service!!.service.removeAppConfigListener(this)
                        fetchTokenAndRegister()
                    }
                })
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Clearing this makes registerWithBackend skip the service until a new connection
            // arrives.
            service = null
        }
    }

    /**
     * Registering with EventBus here is what lets onEvent receive NetworkConnectivityEvent. Only
     * getInstance calls this.
     */
    private constructor() {
        EventBus.getDefault().register(this)
    }

    /**
     * Returns the stored registration id, or an empty string if there is none
     * or it was saved under another app version.
     */
    fun loadRegistrationId(): String {
        val registrationId: String?
        val prefs = activity!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        registrationId = prefs.getString(KEY_REGISTRATION_ID, "")

        // A missing key also yields the empty default, so both cases report no registration.
        if (registrationId!!.isEmpty()) {
            Logger.info(TAG, "Registration not found.")
            return ""
        }

        // MIN_VALUE as the default means a token saved without a version never matches. For
        // example, a token saved under versionCode 12 and read under 13 returns "".
        val registeredVersion = prefs.getInt(KEY_APP_VERSION, Integer.MIN_VALUE)
        val currentVersion = getAppVersionCode(activity!!)
        if (registeredVersion != currentVersion) {
            Logger.info(TAG, "App version changed.")
            return ""
        }
        return registrationId
    }

    /**
     * This sends only when Firebase push is enabled and the service is bound and connected.
     * Otherwise, if the device is offline, it posts an event asking for a broadcast receiver, and
     * onEvent retries when a connected event arrives.
     */
    fun registerWithBackend() {
        if (TextUtils.isEmpty(registrationId)) {
            Logger.info(TAG, "Registration id was empty($registrationId), unable to register with backend.")
            return
        }
        Logger.info(TAG, "fcm Registration id is=$registrationId")
        if (BaseIssueActivity.isFirebasePushEnabled() && bound && service != null) {
            service!!.service.updateRegistrationId(registrationId!!, registrationCallback)
        } else if (activity?.let { !ConnectivityHelper.isConnected(it) } == true) {
            val event = NetworkConnectivityEvent()
            event.startBroadcastReceiver = true
            EventBus.getDefault().post(event)
        }
    }

    private fun fetchTokenAndRegister() {
        if (TextUtils.isEmpty(registrationId)) {
            val task = RegisterTokenTask()
            // The weak reference lets the task notice that the activity was collected, without
            // keeping it alive.
            task.activityRef = WeakReference(activity)
            task.execute()
        } else {
            registerWithBackend()
        }
    }

    private inner class RegisterTokenTask: AsyncTask<Void, Void, Void?>() {
        var activityRef: WeakReference<Activity?>? = null

        override fun doInBackground(vararg params: Void?): Void? {
            // The task stops without fetching if the activity is already gone.
            if (activityRef!!.get() == null) {
                return null
            }
            // This runs off the main thread. The token may be null, and it is still assigned, sent
            // and saved.
            val refreshedToken = FirebaseInstanceId.getInstance().token
            registrationId = refreshedToken
            val current = activity
            if (current != null && current.resources.getBoolean(R2.BrandFlags.brand_fcm_localytics_push_enabled)
                && current.resources.getBoolean(R2.BrandFlags.brand_localytics_key_enabled) && !TextUtils.isEmpty(registrationId)
            ) {
                Localytics.setPushRegistrationId(registrationId)
            }
            Logger.warn(TAG, "register id available=$registrationId")
            // The backend call happens before saving, so the saved value is the one just sent.
            registerWithBackend()
            saveRegistrationId(registrationId)
            return null
        }

    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {
        // Play services are checked here without a dialog. The dialog case is handled on resume by
        // checkPlayServices.
        if (activity is BaseIssueActivity && GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
            this.activity = activity
            registrationId = loadRegistrationId()
            fetchTokenAndRegister()
            // Each qualifying start binds again. The set records it so every bind gets a matching
            // unbind on stop.
            activity.bindService(Intent(activity, FulfillmentService::class.java),
                serviceConnection, Context.BIND_AUTO_CREATE)
            boundActivities.add(activity)
            bound = true
            started = true
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity is BaseIssueActivity) {
            checkPlayServices(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {
        if (activity is BaseIssueActivity && boundActivities.remove(activity)) {
            activity.unbindService(serviceConnection)
            // bound stays true while another started activity still holds a binding.
            bound = boundActivities.isNotEmpty()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity is BaseIssueActivity) {
            // The first destroyed BaseIssueActivity unregisters the whole manager, so no later
            // lifecycle callbacks reach it.
            activity.application.unregisterActivityLifecycleCallbacks(this)
            this.activity = null
        }
    }

    fun saveRegistrationId(regId: String?) {
        // Without an activity there is no Context, so nothing is saved.
        val activity = this.activity ?: return
        val prefs = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val appVersion = getAppVersionCode(activity)
        Logger.info(TAG, "Saving regId on app version $appVersion")
        val editor = prefs.edit()
        editor.putString(KEY_REGISTRATION_ID, regId)
        // Storing the versionCode alongside the token lets loadRegistrationId discard it after an
        // app update.
        editor.putInt(KEY_APP_VERSION, appVersion)
        // apply writes asynchronously, and the in-memory registrationId already holds the value.
        editor.apply()
    }

    fun onEvent(event: NetworkConnectivityEvent) {
        // Events arriving before any qualifying activity started are ignored.
        if (started && event.hasConnection) {
            fetchTokenAndRegister()
        }
    }

    companion object {
        /**
         * Volatile plus the second null check inside synchronized ensures that only one instance
         * is ever built, even when threads race.
         */
        @Volatile
        private var instance: FcmRegistrationManager? = null
        private const val PLAY_SERVICES_REQUEST_CODE = 9000
        private const val PREF_NAME = "gcm_pref_registration_id"
        private const val KEY_REGISTRATION_ID = "gcm_registration_id"
        private const val KEY_APP_VERSION = "gcm_appVersion"
        private const val RETRY_DELAY_MS = (10 * 1000).toLong()
        private const val TAG = "a"

        fun getInstance(): FcmRegistrationManager? {
            if (instance == null) {
                synchronized(FcmRegistrationManager::class.java) {
                    if (instance == null) {
                        instance = FcmRegistrationManager()
                    }
                }
            }
            return instance
        }

        private fun getAppVersionCode(context: Context): Int {
            try {
                val packageInfo = context.packageManager
                        .getPackageInfo(context.packageName, 0)
                return packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                // A missing own package is turned into an unchecked exception, which propagates to
                // loadRegistrationId and saveRegistrationId.
                throw RuntimeException("Could not get package name: $e")
            }

        }

        /**
         * Shows the Play services dialog for recoverable errors, on resume. Any non-success result
         * returns false; the start checks availability on its own, without a dialog.
         */
        private fun checkPlayServices(activity: Activity): Boolean {
            val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity)
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    // The request code is passed with the dialog so the activity can tell this
                    // result apart.
                    GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_REQUEST_CODE).show()
                } else {
                    Logger.info(TAG, "This device is not supported.")
                }
                // Any non-success result returns false, whether or not a dialog was shown.
                return false
            }
            return true
        }
    }
}
