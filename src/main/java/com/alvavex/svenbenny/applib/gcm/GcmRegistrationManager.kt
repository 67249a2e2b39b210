package com.alvavex.svenbenny.applib.gcm

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.TextUtils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.gcm.GoogleCloudMessaging
import com.localytics.android.Localytics
import com.alvavex.svenbenny.applib.BaseIssueActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.events.NetworkConnectivityEvent
import com.alvavex.svenbenny.applib.scheduling.ConnectivityHelper
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.ServicePlusCallbacks
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import de.greenrobot.event.EventBus
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * Manages registration with google cloud messaging and registration with the backend service.
 */
class GcmRegistrationManager private constructor() : Application.ActivityLifecycleCallbacks {

    private var registrationId: String? = null
    private var activity: Activity? = null
    private var fulfillmentBinder: FulfillmentService.LocalBinder? = null
    private var serviceReady: Boolean = false
    private var bound: Boolean = false
    private val boundActivities = mutableSetOf<Activity>()


    /**
     * Retry path run from the main looper after a failed backend call. It reuses the cached id,
     * reloads it from preferences if empty, and gives up without rescheduling when no id is
     * stored.
     */
    private val registerRunnable = Runnable {
        if (activity == null) {
            Logger.w(TAG, "Context was null when trying to register gcm id")
        } else {
            if (TextUtils.isEmpty(registrationId)) {
                registrationId = loadRegistrationId()
                if (TextUtils.isEmpty(registrationId)) {
                    Logger.w(TAG, "Unable to get gcm id, abort registration")
                    return@Runnable
                }
            }
            register()
        }
    }

    private val registrationListener = object : ServicePlusCallbacks.ActionCallback {
        override fun onSuccess() {
            Logger.d(TAG, "Successfully registered gcm id.")
        }

        // Each failure schedules another attempt BACKOFF_MS (10000 ms, 10 s) later, with no limit
        // on the number of retries.
        override fun onFailure() {
            Logger.d(TAG, "Failed to register gcm id.")
            // Try again in a set amount of time
            Handler(Looper.getMainLooper()).postDelayed(registerRunnable, BACKOFF_MS.toLong())
        }
    }

    private//Only start registration process once App Config has been loaded
    val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            fulfillmentBinder = service as FulfillmentService.LocalBinder
            // If the config is already loaded, register now. Otherwise the listener removes itself
            // after the first load so that one load triggers one registration.
            if (fulfillmentBinder!!.service.appConfigLoaded) {
                registerIfNeeded()
            } else {
                fulfillmentBinder!!.service.addAppConfigListener(object : ServicePlusCallbacks.AppConfigCallback {
                    override fun onAppConfigLoaded(appConfig: AppConfig?) {
                        fulfillmentBinder!!.service.removeAppConfigListener(this)
                        registerIfNeeded()
                    }
                })
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            fulfillmentBinder = null
        }
    }


    /**
     * Does a network request to register the registration id with the backend service. The
     * registration listener will be called when the request is complete.
     */
    fun register() {
        if (TextUtils.isEmpty(registrationId)) {
            Logger.d(TAG, "Registration id was empty($registrationId), unable to register with backend.")
            return
        }
        // The backend is called only with push enabled and a live binder. When offline, the event
        // asks the receiver to watch for connectivity, and onEvent retries later. When online but
        // unbound, nothing is sent here.
        if (BaseIssueActivity.isPushEnabled() && bound && fulfillmentBinder != null) {
            fulfillmentBinder!!.service.updateRegistrationId(registrationId!!, registrationListener)
        } else if (activity?.let { !ConnectivityHelper.isConnected(it) } == true) {
            //send an event to the connectivity network to start listening for a connection
            //if the connection is specifically not available
            val event = NetworkConnectivityEvent()
            event.startBroadcastReceiver = true

            EventBus.getDefault().post(event)
        }
    }

    init {
        // This subscribes the singleton so that onEvent receives NetworkConnectivityEvent posts,
        // including ones this class posts itself.
        EventBus.getDefault().register(this)
    }

    override fun onActivityStarted(activity: Activity) {
        if (activity is BaseIssueActivity && GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
            this.activity = activity
            // The stored id is loaded before registerIfNeeded so that a still-valid id skips the
            // GCM request. Because bound is still false here, the backend call waits for
            // onServiceConnected.
            registrationId = loadRegistrationId()
            registerIfNeeded()
            activity.bindService(
                    Intent(activity, FulfillmentService::class.java),
                    serviceConnection, Context.BIND_AUTO_CREATE)
            boundActivities.add(activity)
            // These flags are set right after bindService is requested, before the connection
            // exists. The binder check in register still guards the backend call.
            bound = true
            // This flag is never reset in this class. After the first start, network events always
            // trigger registerIfNeeded.
            serviceReady = true
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity is BaseIssueActivity) {
            checkPlayServices(activity)
        }
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        //Do nothing
    }

    override fun onActivityPaused(activity: Activity) {
        //Do nothing
    }

    override fun onActivityStopped(activity: Activity) {
        // This unbinds only what was bound, since unbinding a connection that is not registered
        // throws IllegalArgumentException.
        if (activity is BaseIssueActivity && boundActivities.remove(activity)) {
            activity.unbindService(serviceConnection)
            bound = boundActivities.isNotEmpty()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
        //Do nothing
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity is BaseIssueActivity) {
            // The first destroyed BaseIssueActivity detaches these callbacks, so later activities
            // are no longer tracked.
            activity.application.unregisterActivityLifecycleCallbacks(this)
            this.activity = null
        }
    }

    /**
     * Retries the registration once a network connection is available.
     */
    fun onEvent(event: NetworkConnectivityEvent) {
        if (serviceReady && event.hasConnection) {
            registerIfNeeded()
        }
    }

    /**
     * Obtains a gcm registration id, registers it with the backend, then persists it locally.
     */
    private inner class RegisterTask : AsyncTask<Void, Void, Void?>() {
        var activityRef: WeakReference<Activity>? = null
        override fun doInBackground(vararg params: Void?): Void? {
            // The weak reference keeps the task from holding the activity alive. If it was
            // collected, nothing happens.
            val activity: Activity? = activityRef!!.get()
            if (activity == null) {
                return null
            }
            val senderId: String = activity.resources.getString(R.string.push_gcm_sender_id)
            val senders: MutableList<String> = ArrayList()
            if (BaseIssueActivity.isPushEnabled()) {
                if (!senders.contains(senderId)) {
                    senders.add(senderId)
                }
            }
            if (senders.isEmpty()) {
                Logger.w(TAG, "No senderIds available")
                return null
            }

            try {
                val gcm = GoogleCloudMessaging.getInstance(activity)
                // The sender list is spread into the vararg. Here it holds at most one id.
                registrationId = gcm.register(*senders.toTypedArray())
                if (activity.resources.getBoolean(R.bool.brand_localytics_push_enabled)) {
                    if (activity.resources.getBoolean(R.bool.brand_localytics_key_enabled)) {
                        Localytics.setPushRegistrationId(registrationId)
                    }
                }

            } catch (ex: IOException) {
                Logger.e(TAG, "Unable to register gcm", ex)
            }

            register()

            // The id is captured once so that the same value is persisted even if registrationId
            // changes afterwards.
            val id = registrationId

            // Persist the regID - no need to register again.
            val current = this@GcmRegistrationManager.activity
            if (current != null) {
                val prefs = current.getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE)
                val appVersion = getAppVersion(current)
                Logger.d(TAG, "Saving regId on app version $appVersion")
                val editor = prefs.edit()
                editor.putString(PROPERTY_REG_ID, id)
                // The version code is stored with the id so that loadRegistrationId discards the
                // id after an app update.
                editor.putInt(PROPERTY_APP_VERSION, appVersion)
                editor.apply()
            }
            return null
        }
    }

    private fun registerIfNeeded() {
        if (TextUtils.isEmpty(registrationId)) {
            val registerTask = RegisterTask()
            registerTask.activityRef = WeakReference(activity)
            registerTask.execute()
        } else {
            // We have the gcm id, register it with the backend
            register()
        }
    }

    /**
     * @return the stored registration id, or an empty string if there is none or the app
     * version changed since it was stored.
     */
    private fun loadRegistrationId(): String {
        val prefs = activity!!.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE)
        // The empty default makes a missing key yield "", so the assertion cannot fail.
        val regId= prefs.getString(PROPERTY_REG_ID, "")!!
        if (regId.isEmpty()) {
            Logger.d(TAG, "Registration not found.")
            return ""
        }
        // Check if app was updated;
        // if so, the stored registration ID is not used.
        val registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE)
        val currentVersion = getAppVersion(activity!!)
        if (registeredVersion != currentVersion) {
            Logger.d(TAG, "App version changed.")
            return ""
        }
        return regId
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */

    private fun checkPlayServices(activity: Activity): Boolean {
        // This is called from onActivityResumed, so a recoverable error shows the dialog
        // again on every resume.
        val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show()
            } else {
                Logger.d(TAG, "This device is not supported.")
            }
            return false
        }
        return true
    }

    companion object {

        internal val TAG = "a"
        internal val PROPERTY_REG_ID = "gcm_registration_id"
        private val PROPERTY_APP_VERSION = "gcm_appVersion"
        /**
         * This request code is passed to the error dialog. The activity receives the resolution
         * result under it.
         */
        private val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
        val PREFS_NAME = "gcm_pref_registration_id"
        @Volatile
        private var instance: GcmRegistrationManager? = null
        private val BACKOFF_MS = 10000

        fun getInstance(): GcmRegistrationManager {
            // Double-checked locking: @Volatile makes the instance written inside the lock visible
            // to callers that skip it.
            if (instance == null) {
                synchronized(GcmRegistrationManager::class.java) {
                    if (instance == null) {
                        instance = GcmRegistrationManager()
                    }
                }
            }
            return instance as GcmRegistrationManager
        }

        /**
         * @return Application's version code from the `PackageManager`.
         */
        private fun getAppVersion(context: Context): Int {
            try {
                val packageInfo: PackageInfo = context.packageManager.getPackageInfo(
                        context.packageName, 0)
                return packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                // The app's own package should always resolve, so a failure here is treated as
                // fatal.
                throw RuntimeException("Could not get package name: " + e)
            }

        }
    }
}
