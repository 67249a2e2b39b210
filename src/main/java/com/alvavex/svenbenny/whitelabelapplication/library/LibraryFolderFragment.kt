/*
 * Shows a full-screen dialog that lists the serialized folder items passed in its arguments, under
 * a list header holding the search view, title, back button and archive button. The archive button
 * follows the downloaded issues: it is set from a scan of the issues folder when the view is
 * created, shown again when the bound download service reports a finished download, and hidden
 * when a file observer sees a delete that leaves the issues directory empty. Its registrations
 * come in pairs tied to the lifecycle: EventBus in onCreate and onDestroy, the service binding in
 * onStart and onStop, the file observer in onResume and onPause. Typing filters the local adapter,
 * while submitting hands the query to WhiteLabelManager.
 */
package com.alvavex.svenbenny.whitelabelapplication.library

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.DataSetObserver
import android.os.Bundle
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import com.adi.communication.R
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelManager
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductPreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.IssuePreviewFragment
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener
import de.greenrobot.event.EventBus

import java.io.File
import java.util.ArrayList

class LibraryFolderFragment : DialogFragment() {

    companion object {

        private val TAG = "LibraryFolderViewActivity"

        /**
         * Argument keys read in onCreateView: the title must be a String, and the data must be an
         * ArrayList, or the cast there fails.
         */
        private val FOLDER_DATA_KEY = "mFolderData"
        private val FOLDER_TITLE_KEY = "mFolderTitle"
    }

    /**
     * Holds a reference to the calling context of this [Activity] to get to the latest activity instance.
     */
    private var hostActivity: Activity? = null

    /**
     * Shown when downloaded issues exist or a download completes, and hidden by hideArchiveButton.
     */
    private var featuredArchiveButton: View? = null

    /**
     * The specific view containing the search controls.
     */
    private var headerView: View? = null

    /**
     * The [FileObserver] of this folder element.
     */
    private var fileObserver: FileObserver? = null

    private var issuesListView: ListView? = null

    /**
     * The [LibraryAdapter] of this folder element.
     */
    private var folderAdapter: LibraryAdapter? = null

    /**
     * Connection pending frame
     */
    private var connectionPendingFrame: View? = null

    /**
     * The specified folder list of this folder element.
     */
    private var folderData: List<Any>? = null

    /**
     * The specified folder title of this folder element.
     */
    private var folderTitle: String? = null

    private var topBarLayout: RelativeLayout? = null

    private var titleView: TextView? = null

    /**
     * Internal so that SearchOpenListener and SearchCloseListener can hide and restore it.
     */
    internal var backButton: ImageView? = null

    /**
     * Parent of the archive button; mInnerDataObserver can turn it visible but never un-hides it
     * from GONE.
     */
    var archiveButtonsLayout: View? = null

    /**
     * The [SearchView] used for filtering in this products list.
     */
    internal lateinit var searchView: SearchView

    /**
     * The currently bound [MIBDownloadService].
     */
    private var downloadService: DownloadBinder? = null

    /**
     * `true` if the download service provided by [MIBDownloadService] is currently bound.
     */
    private var serviceBound = false

    /**
     * File observer events come on a background thread, so they and the download callbacks post
     * their view changes through this main-looper handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Read-only access for the search listeners, which toggle the title's visibility.
     */
    val titleViewAccess: TextView? get() = titleView

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Casts without a check, so attaching to a host that is not an Activity throws
        // ClassCastException.
        this.hostActivity = context as Activity
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.hostActivity = activity
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.getWindow()
        // The title feature has to be requested before the dialog's content is set, which is why
        // it happens here before the dialog is returned.
        window.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Checks first so a repeat onCreate on the same instance does not register it a second
        // time.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // Combined with the MATCH_PARENT layout set in onStart, this makes the dialog fill the
        // screen.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault)

        // Builds <external downloads>/my_issues/; onCreateView builds the same path again for the
        // initial scan.
        val issuesFolder = this.activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator

        // Only DELETE events are requested; watching starts in onResume and stops in onPause, so
        // deletes made while paused go unseen.
        this.fileObserver = object : FileObserver(issuesFolder, FileObserver.DELETE) {
            override fun onEvent(event: Int, path: String?) {
                if ((event and FileObserver.DELETE) == FileObserver.DELETE) {
                    val fulfIstance = FulfillmentService.instance!!
                    // Lists FulfillmentService's issues directory rather than the observed path,
                    // and returns quietly if that directory is unset or cannot be listed.
                    val issuesDir = fulfIstance.issuesDir ?: return

                    val files = File(issuesDir).listFiles() ?: return
                    // Example: deleting the only issue leaves 0 files and hides the button;
                    // deleting one of three leaves 2 and changes nothing.
                    if (files.size == 0) {
                        // hide the archive button once the last issue has been deleted
                        mainHandler.post(object: Runnable {
                            override fun run() {
                                hideArchiveButton()
                            }
                        })
                    }
                }
            }

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.issue_list_view, container, false)

        folderTitle = this.arguments!!.getString(FOLDER_TITLE_KEY)
        // Arguments must be set before the view is created; the cast assumes the data was stored
        // as an ArrayList.
        folderData = this.arguments!!.getSerializable(FOLDER_DATA_KEY) as ArrayList<Any>

        val listView = view.findViewById<ListView>(R.id.store_library_issues)
        this.issuesListView = listView

        val imageLoader = ImageLoader.getInstance()
        // The image loader keeps loading during normal scrolling and pauses only while the list is
        // flinging.
        val lazyLoader = PauseOnScrollListener(imageLoader, false, true)
        listView.setOnScrollListener(lazyLoader)

        // Inflated without a parent because it becomes the list header further down rather than
        // part of the layout.
        headerView = inflater.inflate(R.layout.issues_list_header, null, false)

        val sv = headerView!!.findViewById<SearchView>(R.id.top_bar_search_view)
        searchView = sv

        connectionPendingFrame = headerView!!.findViewById<View>(R.id.issue_connection_pending_frame)
        connectionPendingFrame!!.visibility = 8

        archiveButtonsLayout = headerView!!.findViewById<View>(R.id.archiveButtonsLayout)
        featuredArchiveButton = headerView!!.findViewById<View>(R.id.featured_content_archive_button)
        featuredArchiveButton!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // Closes every library folder dialog in the activity, this one included, before
                // the event asks the host to switch to the archive screen.
                LibraryDialogDismisser.dismissLibraryFolders(this@LibraryFolderFragment.activity!!.supportFragmentManager)
                EventBus.getDefault().post(SwitchFragmentEvent(hostActivity!!.getResources().getString(R.string.archive_title)))
            }
        })

        topBarLayout = headerView!!.findViewById<RelativeLayout>(R.id.TopBarLayout)
        topBarLayout!!.visibility = View.VISIBLE

        titleView = headerView!!.findViewById<TextView>(R.id.top_bar_title);
        titleView!!.setText(folderTitle)

        backButton = headerView!!.findViewById<ImageView>(R.id.top_bar_back_button)
        backButton!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // The dialog is null when this fragment is used as a plain embedded fragment, so
                // the back button then does nothing.
                val dialog = this@LibraryFolderFragment.dialog
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss()
                }
            }

        })

        val issuesFolder = this.activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator
        // IssueFileFilter keeps only entries the download service reports as complete; listFiles
        // returns null when the folder does not exist, which goes to the hide branch.
        val issuesList = File(issuesFolder).listFiles(IssueFileFilter)
        if (issuesList != null && issuesList.size > 0) {
            this.archiveButtonsLayout!!.visibility = View.VISIBLE
            this.featuredArchiveButton!!.visibility = View.VISIBLE
        } else {
            // Hides only the button; archiveButtonsLayout stays as the layout set it.
            this.hideArchiveButton()
        }

        if (headerView != null)
            listView.addHeaderView(headerView)

        // An adapter is made only for non-empty data; its observer is removed again in onDestroy.
        if (this.folderData != null && this.folderData!!.size > 0) {
            this.folderAdapter = LibraryAdapter(this.hostActivity!!, this.folderData!!)
            // The grid column count comes from a resource, so it can differ by device
            // configuration.
            this.folderAdapter!!.columnCount = this.hostActivity!!.getResources().getInteger(R.integer.library_grid_items)
            this.folderAdapter!!.notifyDataSetChanged()
            this.folderAdapter!!.registerDataSetObserver(mInnerDataObserver)
            listView.setAdapter(this.folderAdapter)
        } else {
            // With missing or empty data the list gets no adapter, and the search filter then does
            // nothing.
            listView.setAdapter(null)
            Toast.makeText(this.context, this.hostActivity!!.getResources().getString(R.string.no_folders_found), Toast.LENGTH_SHORT).show()
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Wired here rather than in onCreateView because searchView is only set once the view has
        // been inflated.
        searchView.setOnQueryTextListener(mQueryTextListenerInner)
        searchView.setQueryHint(resources.getText(R.string.issues_search_hint))
        searchView.setOnSearchClickListener(SearchOpenListener(this))
        searchView.setOnCloseListener(SearchCloseListener(this))
    }

    override fun onStart() {
        super.onStart()
        val dialog = this.dialog
        if (dialog != null) {
            val window = dialog.getWindow()
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        // Flag 0 omits BIND_AUTO_CREATE, so onServiceConnected fires only while the download
        // service exists; the binding does not start it.
        activity!!.bindService(Intent(activity, MIBDownloadService::class.java), serviceConnection, 0)
    }

    override fun onStop() {
        super.onStop()
        // The listener was added only once the connection was made, so it is removed only in that
        // case.
        if (serviceBound) {
            downloadService!!.removeListener(downloadListener)
        }

        activity!!.unbindService(serviceConnection)
    }

    override fun onResume() {
        super.onResume()
        fileObserver!!.startWatching()
    }

    override fun onPause() {
        super.onPause()
        fileObserver!!.stopWatching()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)

        if (folderAdapter!=null)
            this.folderAdapter!!.unregisterDataSetObserver(mInnerDataObserver)

        super.onDestroy()
    }

    /**
     * Leaves archiveButtonsLayout unchanged; a completed download makes the button visible again.
     */
    private fun hideArchiveButton() {
        this.featuredArchiveButton!!.visibility = View.GONE
    }

    /**
     * EventBus delivers this on the main thread because of the method name; the event is sticky,
     * so it is removed so that it is not delivered again to later subscribers.
     */
    fun onEventMainThread(event: IssuePreviewEvent) {
        EventBus.getDefault().removeStickyEvent(event)

        // The preview opens only when the count is exactly 1, and the count is set to 0 so the
        // same event object cannot open a second preview.
        if (event.mProduct !=null && event.mPreviewCount == 1) {
            val f = IssuePreviewFragment.newInstance(ProductPreviewAdapter.FILTER_SAME_PRODUCT,  event.mProduct!!.id, event.mProduct!!.type)
            // It uses the child manager so the preview sits inside this dialog, where
            // LibraryDialogDismisser's recursion can reach it.
            f.show(getChildFragmentManager(), "preview")
            event.mPreviewCount = 0
        }
    }

    override fun onDestroyView() {
       super.onDestroyView()
    }

    /**
     * Overrides only onComplete; the base class handles every other download callback.
     */
    private val downloadListener = object : MIBDownloadService.NoOpDownloadListener() {
        override fun onComplete(issueUrl: String) {
            this@LibraryFolderFragment.mainHandler.post(object : Runnable {
                override fun run() {
                    // Before the view exists, or after it is gone, both views are null and a
                    // completed download changes nothing.
                    archiveButtonsLayout?.let {
                        featuredArchiveButton?.let {
                            archiveButtonsLayout!!.visibility = View.VISIBLE
                            featuredArchiveButton!!.visibility = View.VISIBLE
                        } ?: Unit
                    }
                }

            })
        }
    }

    /**
     * Adds the download listener once connected; serviceBound tells onStop whether there is a
     * listener to remove.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            downloadService = service as DownloadBinder
            downloadService!!.addListener(downloadListener)
            serviceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            downloadService = null
            serviceBound = false
        }

    }

    /**
     * An [OnQueryTextListener] for filtering.
     */
    private val mQueryTextListenerInner = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            // Submitting filters through WhiteLabelManager, while typing only filters this
            // folder's adapter; returning true marks the submit as handled.
            WhiteLabelManager.get()!!.filterProducts(query)
            searchView.clearFocus()
            return true
        }

        override fun onQueryTextChange(newText: String): Boolean {
            // Filters on every keystroke; when there is no adapter because the folder was empty,
            // the call does nothing.
            folderAdapter?.filter?.filter(newText)
            return true
        }
    }

    private val mInnerDataObserver = object : DataSetObserver() {
        override fun onChanged() {
            super.onChanged()
            // make content visible when it is changed
            val layout = this@LibraryFolderFragment.archiveButtonsLayout

            layout?.run {
                // Example: a GONE layout stays GONE, while an INVISIBLE one becomes VISIBLE
                // whenever the adapter data changes.
                if (layout.visibility != View.GONE)
                    layout.visibility = View.VISIBLE
            }
        }
    }

}
