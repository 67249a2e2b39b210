package com.alvavex.svenbenny.applib.fragment

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.events.LoadDemoMIBEvent
import com.alvavex.svenbenny.applib.events.ToggleMenuItemVisibilityEvent
import com.alvavex.svenbenny.mibkit.utils.Logger
import de.greenrobot.event.EventBus
import java.io.File
import java.lang.reflect.Field

/**
 * Base fragment class to have all basic and reusable behavior defined in.
 */
abstract class BaseFragment : Fragment() {
    /**
     * Inflate the hierarchy (via `inflate()`) from the given resource.
     * @param layoutId the resource ID of a layout
     * @param isAttached ignored; the root of the hierarchy is never attached to the parent
     * @return the root [View]
     */
    protected fun inflateView(layoutId: Int, container: ViewGroup, isAttached: Boolean): View {
        // The container only supplies layout params for the root; attachToRoot is always false,
        // whatever isAttached says.
        val thisView = LayoutInflater.from(activity).inflate(layoutId, container, false)
        return thisView
    }

    /**
     * Sets the title bar text to the provided title.
     * @param titleRes the title string resource ID.
     */
    protected fun showTitle(titleRes: Int) {
        // Hide the menu items.
        EventBus.getDefault().post(ToggleMenuItemVisibilityEvent(View.GONE))

        // The host must be a AlvaVexActivity; otherwise this cast throws ClassCastException.
        val activity = activity as AlvaVexActivity

        val actionBar = activity.supportActionBar!!

        actionBar.setDisplayShowTitleEnabled(false)

        // Show title.
        val title = activity.toolbarTitle!!
        title.visibility = View.VISIBLE
        title.setText(titleRes)

        actionBar.setDisplayHomeAsUpEnabled(false)

        val resources = resources
        if (resources.getBoolean(R.bool.is_single_issue_app_google) || resources.getBoolean(R.bool.is_single_issue_app_amazon)) {
            // this.activity checks the fragment's host, because the local cast value shadows the
            // activity property.
            if (this.activity != null) {
                activity.installDrawerNavigationListener()
                activity.titleHidden = false
            }
        }
    }

    override fun onDestroy() {
        // The host must be an AppCompatActivity, or this cast throws.
        val thisActivity = activity as AppCompatActivity

        val actionBar = thisActivity.supportActionBar

        val resources = resources
        if (resources.getBoolean(R.bool.is_single_issue_app_google) || resources.getBoolean(R.bool.is_single_issue_app_amazon)) {
            actionBar!!.setDisplayHomeAsUpEnabled(false)
        }

        // Show the menu items again.
        EventBus.getDefault().post(ToggleMenuItemVisibilityEvent(View.VISIBLE))

        val manager = fragmentManager!!
        // The issue fragment is found by the nowreading_title string used as its tag; as? yields
        // null when it is absent or of another type.
        val issueFragment = manager.findFragmentByTag(resources.getString(R.string.nowreading_title)) as? IssueFragment
        // Issue fragments that are being removed or have no issue are skipped.
        if (issueFragment != null && !issueFragment.isRemoving && issueFragment.issue != null) {
            val issue = issueFragment.issue!!
            val mUrl = issue.getIssueUrl()
            // Load the demo MIB if the issue file is missing.
            if (!File(mUrl).exists()) {
                EventBus.getDefault().post(LoadDemoMIBEvent())
            }
        }

        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        // The field is null when the reflective lookup failed, and then the reset is skipped.
        if (childFragmentManagerField != null) {
            try {
                // Clearing the child fragment manager after detach means a later attach does not
                // reuse the manager bound to the previous host.
                childFragmentManagerField.set(this, null)
            } catch (ex: Exception) {
                // A failure is logged and not rethrown, so detach still completes.
                Logger.error(logTag, "Error setting mChildFragmentManager field", ex)
            }

        }
    }

    companion object {
        private val logTag = BaseFragment::class.java.simpleName

        /**
         * Cached instance of the mChildFragmentManager field via reflection.
         * Will be null if looking up the field failed.
         */
        private val childFragmentManagerField: Field?

        init {
            var childFragmentManagerReflectionField: Field? = null
            try {
                // getDeclaredField only sees fields declared on Fragment itself, and setting a
                // private field needs isAccessible.
                childFragmentManagerReflectionField = Fragment::class.java.getDeclaredField("mChildFragmentManager")
                childFragmentManagerReflectionField.isAccessible = true
            } catch (e: NoSuchFieldException) {
                // Only NoSuchFieldException is caught; in that case the cached field stays null
                // for the life of the class.
                Logger.error(logTag, "Error getting mChildFragmentManager field", e)
            }

            childFragmentManagerField = childFragmentManagerReflectionField
        }
    }
}
