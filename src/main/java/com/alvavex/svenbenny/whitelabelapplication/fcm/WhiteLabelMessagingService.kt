/*
 * Receives Firebase data messages and turns each into a system notification unless Localytics
 * handles it, then asks FulfillmentService, if an instance exists, to reload its library.
 * showNotification reads a JSON "payload" into an ErrorResponse, picks a deep link and message
 * text from it, and posts on a channel named after the brand id. A counter kept in
 * SharedPreferences gives each notification its own id. prefs is set in onCreate, so that must run
 * before any message is handled.
 */
package com.alvavex.svenbenny.whitelabelapplication.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.adi.communication.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.localytics.android.Localytics
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.whitelabelapplication.model.ErrorResponse
import org.json.JSONException
import org.json.JSONObject

class WhiteLabelMessagingService : FirebaseMessagingService() {

    /**
     * Mirrors the stored counter, but it is reloaded from prefs before each notify, so its
     * in-memory value between messages is not relied on.
     */
    private var notificationNumber = 0
    lateinit var prefs: SharedPreferences

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        message!!.data
        if (message.data.size > 0) {
            // Localytics is only asked when both brand flags are true. The && short-circuits, so
            // with either flag off the message always goes to showNotification.
            var handledByLocalytics = resources.getBoolean(R.bool.brand_localytics_key_enabled) &&
                    resources.getBoolean(R.bool.brand_fcm_localytics_push_enabled) &&
                    Localytics.handleFirebaseMessage(message.data)
            if (!handledByLocalytics) {
                showNotification(message)
            }

            Logger.log(TAG, "Received message: " + message.toString())
            // The library reload runs for every non-empty message, whether or not Localytics
            // handled it.
            val fs = FulfillmentService.instance
            if (fs != null) {
                fs.loadLibrary()
            }
        }
    }

    private fun showNotification(message: RemoteMessage) {
        var jo: JSONObject? = null
        try {
            // The "payload" entry of the data map is parsed as a JSON object and kept. On
            // JSONException jo stays null.
            jo = JSONObject(JSONObject(message.data).getString("payload"))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // If the payload could not be parsed, jo.toString() is "null", which Gson maps to null, so
        // the method returns without posting anything.
        val errorResponse = Gson().fromJson(jo.toString(), ErrorResponse::class.java) ?: return

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        //Android O notification channels
        val id = resources.getString(R.string.brand_id).replace("-","_")

        // The channel id is brand_id with dashes turned to underscores, cut to its first 30
        // characters. For example, a 34-character id keeps characters 0 to 29. The same ID goes to
        // the channel and the builder, so the two must stay in step.
        val ID = if (id.length > 30)
            id.substring(0, 30)
        else
            id.replace("-","_")

        // Channels exist only from API 26. On older versions no channel is created, and
        // NotificationCompat ignores the id passed to the builder.
        if (Build.VERSION.SDK_INT >= 26) {
            val name = "Notification"
            var mChannel = NotificationChannel(ID, name, NotificationManager.IMPORTANCE_HIGH);

            mChannel.apply {
                enableLights(true)
                lightColor = Color.BLUE
                enableVibration(true)
                vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            }
            notificationManager.createNotificationChannel(mChannel)
        }

        val data = if (errorResponse != null && errorResponse.issueId != -1L) {
            Uri.parse("internal://issue/" + errorResponse.issueId)
        } else {
            Uri.parse("internal://library/open")
        }

        var message: String? = null

        // Explicit message text wins. Otherwise the issue title replaces the placeholder in
        // push_new_issue_message, which may be stored escaped as "%&amp;" or plain as "%&". With
        // neither set, message stays null.
        if (errorResponse != null) {
            if (errorResponse.message != null) {
                message = errorResponse.message
            } else if (errorResponse.issueTitle != null) {
                message = if (resources.getString(R.string.push_new_issue_message).contains("%&amp;")) {
                    resources.getString(R.string.push_new_issue_message).replace("%&amp;", errorResponse.issueTitle!!)
                } else {
                    resources.getString(R.string.push_new_issue_message).replace("%&", errorResponse.issueTitle!!)
                }
            }
        }

        val resultIntent = Intent(Intent.ACTION_VIEW, data, this, WhiteLabelActivity::class.java)
        val pending = PendingIntent.getActivity(this, 0, resultIntent, 0)
        val builder = NotificationCompat.Builder(this, ID)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(resources.getString(R.string.brand_app_name))
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setColor(resources.getColor(R.color.brand_color))
                .setDefaults(7)
                .setAutoCancel(true)
        builder.setContentIntent(pending)

        // The counter is read, used as the notification id, then incremented and saved. For
        // example, a stored 3 posts id 3 and stores 4, so later notifications do not replace
        // earlier ones. commit() writes synchronously.
        notificationNumber = prefs.getInt("notificationNumber", 0)
        notificationManager.notify(notificationNumber, builder.build())

        val editor = prefs.edit()
        notificationNumber++
        editor.putInt("notificationNumber", notificationNumber)
        editor.commit()
    }

    companion object WhiteLabelMessagingServiceCompanion {
        private const val TAG = "WhiteLabelMessagingService"
        /**
         * This preference file holds notificationNumber, and the counter persists only while this
         * name stays the same.
         */
        private val PREFS_NAME = "com.alvavex.svenbenny.whitelabelapplication.gcm.WhiteLabelIntentService"
    }
}
