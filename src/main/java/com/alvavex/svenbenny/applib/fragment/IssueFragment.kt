/*
 * Shows one issue, read from the path in the fragment's arguments, and remembers which page the
 * reader was on. onCreateView picks the starting page, reuses the parsed issue kept across
 * rotation or parses it again, and reloads the retained playlist player when it holds another
 * issue. It then posts MIBIssueAvailableEvent and builds the view through IssueViewFactory.
 * onResume and onStop write the current pager item, path and URL to the content preferences, and
 * onCreateView reads them back the next time the same path is opened. onSaveInstanceState keeps
 * the issue and the scrubber drawer state for the next creation.
 */
package com.alvavex.svenbenny.applib.fragment

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.events.MIBIssueAvailableEvent
import com.alvavex.svenbenny.mibkit.IssueViewFactory
import com.alvavex.svenbenny.mibkit.interfaces.ArchiveHost
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.parser.IssueParser
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import de.greenrobot.event.EventBus
import java.io.File
import org.xml.sax.SAXException

class IssueFragment : BaseFragment() {

    /**
     * Set from the arguments in onCreateView; while it is null no view is built, and onStop and
     * onResume save nothing.
     */
    private var mibPath: String? = null

    /**
     * Comes from the saved instance state when there is one, otherwise from the parser;
     * onSaveInstanceState writes it back as a Parcelable.
     */
    var issue: MIBIssue? = null

    /**
     * Shared through a RetainedFragment, so it outlives this fragment across rotation.
     */
    private var player: PlaylistPlayer? = null

    private var mibUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val args = arguments
        // The fragment must be created with arguments, or this throws.
        mibPath = args!!.getString(KEY_MIB_PATH)
        mibUrl = args.getString(KEY_MIB_URL)
        if (this.mibPath == null) return null
        // get the prefs from content activity
        val activity = activity!!
        val pref = activity.getSharedPreferences(contentPrefsName, Context.MODE_PRIVATE)
        val startingPositionPrefs = activity.getSharedPreferences(startingPositionPrefsName, Context.MODE_PRIVATE)

        // if the current position has previously been saved for this issue then start there, instead
        val savedPosition = startingPositionPrefs.getInt(mibPath, -1)
        val position: Int

        if (savedPosition != -1) {
            position = savedPosition
            // Removed right after it is read, so it applies to a single creation; later creations
            // fall back to the content preferences.
            startingPositionPrefs.edit().remove(mibPath).apply()

        } else {
            // get the last path saved to preferences so we can compare to the mib path
            val path = pref.getString(KEY_ISSUE, "")!!
            val newPath: String

            // Makes the stored path's trailing separator match mibPath's before comparing: mibPath
            // "/a/b/" with stored "/a/b" gives "/a/b/", and mibPath "/a/b" with stored "/a/b/"
            // gives "/a/b".
            if (mibPath!!.endsWith(File.separator)) {
                if (!path.endsWith(File.separator)) {
                    newPath = path + File.separator
                } else {
                    newPath = path
                }
            } else {
                if (path.endsWith(File.separator)) {
                    newPath = path.substring(0, path.length - 1)
                } else {
                    newPath = path
                }
            }

            // if the current path equals the last path, then the user was resuming the last issue they
            //  were viewing so use their last saved position
            if (mibPath == newPath) {
                // KEY_VERTICAL is the pager item last written by onStop or onResume for this same
                // path.
                position = pref.getInt(KEY_VERTICAL, 0)
            } else {
                position = 0
            }
        }

        // to support rotation, this holds the data of the issue
        if (savedInstanceState != null) {
            issue = savedInstanceState.getParcelable(KEY_ISSUE)
        }

        // After rotation the issue comes from the bundle and is not parsed again; a SAXException
        // is only printed, so issue stays null.
        if (issue == null) {
            try {
                issue = IssueParser.parseIssue(mibPath!!, resources)
            } catch (e: SAXException) {
                e.printStackTrace()
            }

        }
        // With no issue the fragment returns no view.
        val issue = issue ?: return null
        // When the retained fragment holds no value yet, player stays null and no playlist is
        // loaded here.
        player = RetainedFragment.findOrCreate<PlaylistPlayer>(fragmentManager!!, AlvaVexActivity.audioPlaylistTag).value
        // the retained player still holds another issue's playlist: reload it for this issue
        if (player != null && player!!.id != this.mibPath!!.hashCode()) {
            player!!.release()

            // The id is the path's hash code, so a later creation for the same path, as after
            // rotation, skips this reload and leaves playback as it was.
            player!!.id = mibPath!!.hashCode()

            player!!.clearPlaylist(true)

            for (item in issue.playlistItems) {
                player!!.addItem(item)
            }
        }

        EventBus.getDefault().post(MIBIssueAvailableEvent())

        val service = FulfillmentService.instance
        // With no FulfillmentService instance, an empty user agent is passed on.
        val userAgent = service?.userAgent ?: ""

        Logger.log(TAG, "args: " + args.toString())
        // The host activity must be an AlvaVexActivity that also implements ArchiveHost, or these
        // casts throw.
        return IssueViewFactory().createIssueView(
                this, (this.activity as AlvaVexActivity?)!! as ArchiveHost, position, issue, mibUrl, userAgent
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        if (savedInstanceState != null) {
            // Reopens the scrubber drawer if onSaveInstanceState found it open.
            if (savedInstanceState.getBoolean(KEY_SCRUBBER_VISIBLE)) {
                val scrubberDrawer = this.view!!.findViewById<View>(R.id.scrubber_drawer) as ScrubberDrawer
                scrubberDrawer?.show()
            }
        }

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val actionBarActivity = activity as AlvaVexActivity
        actionBarActivity.supportActionBar!!.setDisplayShowTitleEnabled(false)
        actionBarActivity.toolbarTitle!!.visibility = View.GONE
        // disable refresh while an issue is displayed
        (activity as AlvaVexActivity).setRefreshEnabled(false)

    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (view != null) {
            // save the drawer open/closed state
            val scrubberDrawer = view!!.findViewById<View>(R.id.scrubber_drawer) as? ScrubberDrawer
            scrubberDrawer?.let {
                outState.putBoolean(KEY_SCRUBBER_VISIBLE, it.isOpen())
            }
        }
        // Lets onCreateView restore the issue after rotation instead of parsing the file again.
        outState.putParcelable(KEY_ISSUE, issue as Parcelable?)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()

        val activity = activity!!
        val pref = activity.getSharedPreferences(contentPrefsName, Context.MODE_PRIVATE)
        pref?.let {
            if (this.mibPath != null && this.view != null) {
                // Stores the same values as onResume, so the last issue and its page survive the
                // fragment being stopped.
                pref.edit().putInt(KEY_VERTICAL, (view!!.findViewById<View>(R.id.pager) as IssueViewPager).currentItem).putString(KEY_ISSUE, mibPath).putString(KEY_MIB_URL, mibUrl).apply()
            }
        }
    }

    override fun onResume() {
        super.onResume() // save preferences for this issue

        val activity = activity!!
        val pref = activity.getSharedPreferences(contentPrefsName, Context.MODE_PRIVATE)
        if (pref != null && this.mibPath != null && this.view != null) {
            // Writing here as well records this issue as the last one viewed as soon as it is
            // shown.
            pref.edit().putInt(KEY_VERTICAL, (view!!.findViewById<View>(R.id.pager) as IssueViewPager).currentItem).putString(KEY_ISSUE, mibPath).putString(KEY_MIB_URL, mibUrl).apply()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val TAG = IssueFragment::class.java.simpleName

        /**
         * Preferences of one-shot starting positions, keyed by issue path and removed once read.
         */
        val startingPositionPrefsName = "StartingPosition"

        /**
         * Preferences that hold the last viewed issue's path, URL and pager position.
         */
        val contentPrefsName = "com.alvavex.svenbenny.mibkit.ContentFragment"

        /**
         * Serves both as the bundle key for the parsed issue and as the preference key for the
         * last issue path.
         */
        private val KEY_ISSUE = "issue"

        /**
         * Expose the private keys so other code can build this fragment's arguments or read its
         * preferences.
         */
        val issueKey: String
            get() = KEY_ISSUE

        private val KEY_MIB_PATH = "MIBPath"
        private val KEY_SCRUBBER_VISIBLE = "scrubberVisible"
        private val KEY_VERTICAL = "vertical"
        private val KEY_MIB_URL = "MIBUrl"

        val mibUrlKey: String
            get() = KEY_MIB_URL
        val mibPathKey: String
            get() = KEY_MIB_PATH
    }


}
