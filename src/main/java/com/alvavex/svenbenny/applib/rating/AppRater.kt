package com.alvavex.svenbenny.applib.rating

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alvavex.svenbenny.applib.BaseIssueActivity
import com.alvavex.svenbenny.applib.R

class AppRater(private val activity: Activity) {

    companion object {

        /**
         * These are shared by every instance; if all three stay 0, recordEvent never calls
         * showIfDue.
         */
        private var daysUntilPrompt: Int = 0
        private var launchesUntilPrompt: Int = 0
        private var eventsUntilPrompt: Int = 0

        @JvmStatic
        fun setThresholds(daysUntilPrompt: Int, launchesUntilPrompt: Int, eventsUntilPrompt: Int) {
			Companion.daysUntilPrompt = daysUntilPrompt
			Companion.launchesUntilPrompt = launchesUntilPrompt
			Companion.eventsUntilPrompt = eventsUntilPrompt
        }

        private var instance: AppRater? = null

        /**
         * The instance is kept while the same activity asks; another activity gets one bound to it.
         */
        @Synchronized
        fun obtain(activity: BaseIssueActivity): AppRater {
            if (instance == null || instance!!.activity !== activity) {
                instance = AppRater(activity)
            }
            return instance!!
        }

        private fun showDialog(app: AppRater, editor: SharedPreferences.Editor) {
            // creates the alert
            val builder = AlertDialog.Builder(app.activity, (R.style.AlertDialogRateReview))
            val inflater = app.activity.layoutInflater

            val alertView = inflater.inflate(R.layout.dialog_rate_review, null)

            // sets the layout items
            val message = alertView.findViewById<View>(R.id.rate_review_title) as TextView
            val image = alertView.findViewById<View>(R.id.rate_review_img) as ImageView

            val s = StringBuilder().append(message.text.toString()).append(" ")
            val resId = app.activity.applicationInfo.labelRes
            val appName = if (resId == 0) app.activity.applicationInfo.nonLocalizedLabel.toString() else app.activity.getString(resId)
            message.text = s.append(appName).toString() + "?"

            image.setImageResource(R.drawable.app_icon)

            builder.setView(alertView)
            builder.setCancelable(false)


            val positiveClickListener = PositiveClickListener(app, editor)
            builder.setPositiveButton(R.string.rate_us_positive_btn, positiveClickListener)
            val negativeClickListener = NegativeClickListener
            builder.setNegativeButton(R.string.rate_us_negative_btn, negativeClickListener)

			// The dialog is shown only while the activity is not finishing; it stays marked as
			// showing, so a second posted runner builds no other, until a button closes it.
			// Clearing the editor then wipes every key in app_rater_prefs, so the counts and the
			// first launch date start over.
			if (!app.activity.isFinishing) {
				builder.show()
				dialogShowing = true
				editor.clear()
				editor.apply()
			}
        }

        private fun openStore(app: AppRater) {
            // Falls back to the web store page when no app handles the market scheme.
            val uri = Uri.parse("market://details?id=" + app.activity.packageName)
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            // FLAG_ACTIVITY_NEW_DOCUMENT exists from API 21; older versions use the deprecated
            // reset flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            else
                @Suppress("DEPRECATION")
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)

            try {
                app.activity.startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                app.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app.activity.packageName)))
            }
        }

        var dialogShowing = false
    }

    @JvmField
    var prefs: SharedPreferences = activity.getSharedPreferences(
            "app_rater_prefs", Context.MODE_PRIVATE)


    /**
     * shows the dialog
     */
    fun showIfDue() {

        //do not proceed if the dont show again is true
        if (prefs.getBoolean("dont_show_again", false))
            return

        val editor = prefs.edit()

        val eventCount = prefs.getLong("event_count", 0)
        val launchCount = prefs.getLong("launch_count", 0)
        var dateFirstLaunch = prefs.getLong("date_first_launch", 0)

        //first launched
        if (dateFirstLaunch == 0L) {
            dateFirstLaunch = System.currentTimeMillis()
            editor.putLong("date_first_launch", dateFirstLaunch)
        }

        //the number of days
        if (System.currentTimeMillis() >= dateFirstLaunch + daysUntilPrompt * 24L * 60 * 60 * 1000)
            if (launchCount >= launchesUntilPrompt)
                if (launchCount >= launchesUntilPrompt && eventCount >= eventsUntilPrompt) {
                    val runner = Runnable {
                        if (!dialogShowing) showDialog(this, editor)
                    }
                    // Handler() uses the calling thread's Looper, so this must run on a Looper
                    // thread; dialogShowing is checked again when the runner fires 2 s later.
                    Handler().postDelayed(runner, 2000)
                }

        // Applied now, before the runner; the dialog later reuses this same editor.
        editor.apply()
    }

    /**
     * add 1 to the number of launches
     */
    fun recordLaunch() {
        prefs.edit().putLong("launch_count", prefs.getLong("launch_count", 0) + 1).apply()
    }

    /**
     * add 1 to the number of events performed
     */
    fun recordEvent() {

        val editor = prefs.edit()
        // Read, increment and apply are not atomic, so concurrent calls can lose a count.
        val events = prefs.getLong("event_count", 0) + 1

        editor.putLong("event_count", events)
        editor.apply()

        // checks if it is time to rate for a review
        if (daysUntilPrompt > 0 || launchesUntilPrompt > 0 || eventsUntilPrompt > 0) {
            showIfDue()
        }
    }

    /**
     * Stores shared preferences to disable the dialog from showing again.
     * Then opens the Play Store
     */
    class PositiveClickListener(private val app: AppRater, private val editor: SharedPreferences.Editor) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            val editor = editor.putBoolean("dont_show_again", true)
            editor.apply()
            openStore(app)
            dialogShowing = false
            dialog.dismiss()
        }
    }

    /**
     * Dismisses the dialog
     */
    object NegativeClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialogShowing = false
            dialog.dismiss()
        }
    }

}
