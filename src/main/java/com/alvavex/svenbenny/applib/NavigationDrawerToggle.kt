/*
 * Extends the drawer toggle to recolour a shared action bar ColorDrawable as the drawer moves, and
 * posts IssueSelectedEvent on the default EventBus. While sliding, it blends the drawable's colour
 * and turns refresh off. On open, it posts an empty event. On close, it picks a colour from the
 * back-stack depth and the visible fragment, then posts an event with the issue GUID when the top
 * back-stack entry is the now-reading screen.
 */
package com.alvavex.svenbenny.applib

import android.animation.IntEvaluator
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import android.view.View
import de.greenrobot.event.EventBus
import com.alvavex.svenbenny.applib.fragment.IssueFragment as ContentFragment
import com.alvavex.svenbenny.applib.fragment.ZipReaderFragment
import com.alvavex.svenbenny.mibkit.events.IssueSelectedEvent

open class NavigationDrawerToggle(private val activity: BaseIssueActivity, private val drawerLayout: DrawerLayout, toolbar: Toolbar, openDrawerContentDescRes: Int, closeDrawerContentDescRes: Int, private val actionBarDrawable: ColorDrawable) :
    android.support.v7.app.ActionBarDrawerToggle(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes) {
    /**
     * Shared evaluator for the per-channel linear blends in onDrawerSlide.
     */
    private val colorEvaluator = IntEvaluator()

    /**
     * Blends the action bar colour toward opaque black as slideOffset goes from 0 to 1. With more
     * than one entry in fm.backStackEntryCount, it starts from grey instead of the base colour.
     */
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        super.onDrawerSlide(drawerView, slideOffset)
        var fromColor = activity.resources.getColor(R.color.custom_actionbar_background_color)
        val fm = activity.supportFragmentManager
        if (fm.backStackEntryCount > 1)
            fromColor =  activity.resources.getColor(R.color.solid_grey_40)

        // Colour 0 has red, green and blue of 0, so each colour channel fades toward 0, while
        // alpha is aimed at 255 separately. At slideOffset 0.5, a red channel of 200 becomes 200 +
        // 0.5 × (0 − 200) = 100.
        val toColor = 0

        val a = colorEvaluator.evaluate(slideOffset, Color.alpha(fromColor), 255)
        val r = colorEvaluator.evaluate(slideOffset, Color.red(fromColor), Color.red(toColor))
        val g = colorEvaluator.evaluate(slideOffset, Color.green(fromColor), Color.green(toColor))
        val b = colorEvaluator.evaluate(slideOffset, Color.blue(fromColor), Color.blue(toColor))

        val colorHex = Color.argb(a!!, r!!, g!!, b!!)
        actionBarDrawable.color = colorHex

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            activity.supportActionBar!!.setDisplayShowTitleEnabled(true)
            activity.supportActionBar!!.setDisplayShowTitleEnabled(false)
        }
        activity.setRefreshEnabled(false)
    }

    override fun onDrawerOpened(drawerView: View) {
        super.onDrawerOpened(drawerView)
        activity.invalidateOptionsMenu()
        EventBus.getDefault().post(IssueSelectedEvent())
    }

    override fun onDrawerClosed(drawerView: View) {
        super.onDrawerClosed(drawerView)
        activity.invalidateOptionsMenu()

        val fm = activity.supportFragmentManager
        // With more than one back-stack entry, grey is used unless the fragment tagged with the
        // non-MIB content title is a visible ZipReaderFragment. A failed lookup returns null,
        // which is not a ZipReaderFragment, so it also gives grey.
        if (fm.backStackEntryCount > 1) {
            val fragment = activity.supportFragmentManager.findFragmentByTag(activity.resources.getString(R.string.non_mib_content_title))
            if(fragment !is ZipReaderFragment || !fragment.isVisible) {
                actionBarDrawable.color = activity.resources.getColor(R.color.solid_grey_40)
            } else {
                actionBarDrawable.color = activity.resources.getColor(R.color.custom_actionbar_background_color)
            }
        } else {
            actionBarDrawable.color = activity.resources.getColor(R.color.custom_actionbar_background_color)
        }

        // Set again so the action bar picks up the recoloured drawable.
        activity.supportActionBar!!.setBackgroundDrawable(actionBarDrawable)

        // An empty back stack gives null here, so no event is posted.
        val fEntry = if (fm.backStackEntryCount > 0) fm.getBackStackEntryAt(fm.backStackEntryCount - 1) else null
        if (fEntry != null && (activity.resources.getString(R.string.nowreading_title) == fEntry.name)) {
            // The cast throws if the tagged fragment is missing or is not an IssueFragment.
            val cFragment = activity.supportFragmentManager.findFragmentByTag(activity.resources.getString(R.string.nowreading_title)) as ContentFragment
            val issue = cFragment.issue
            // If the issue or its GUID is null, the event is skipped.
            if(issue?.issueGuid != null) {
                val event = IssueSelectedEvent()
                event.mIssueGUID = issue.issueGuid
                EventBus.getDefault().post(event)
            }
        }
    }
}
