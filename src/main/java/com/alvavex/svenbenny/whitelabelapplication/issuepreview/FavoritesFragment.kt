/*
 * Shows the saved favorites in a grid and acts on taps and multi-select deletions, using a bound
 * FavoritesService both as the source of the cursor and as the place that removes entries. onStart
 * binds the service, and serviceConnection then stores a Messenger, registers replyMessenger and
 * builds the loader from the service's database. After that, LoaderManager calls onCreateLoader
 * and onLoadFinished, which swaps the cursor into the adapter made in onCreateView. A tap opens,
 * jumps to or loads an issue that is available, and otherwise offers a download or a purchase.
 * Deletions are sent to the service as messages, and its removeWhat replies reach
 * FavoritesHandler, which tells the loader to reload.
 */
package com.alvavex.svenbenny.whitelabelapplication.issuepreview

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.support.v4.app.DialogFragment
import android.support.v4.app.LoaderManager
import android.support.v4.content.Loader
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Toast
import com.adi.communication.R
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.favorites.FavoritesAdapter
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper
import com.alvavex.svenbenny.applib.fragment.BaseFragment
import com.alvavex.svenbenny.applib.fragment.IssueFragment
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelManager
import com.alvavex.svenbenny.whitelabelapplication.events.OpenHtmlContentEvent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import de.greenrobot.event.EventBus
import java.io.File
import java.lang.ref.WeakReference

class FavoritesFragment : BaseFragment(), LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Set true only in onServiceConnected and false only in onServiceDisconnected; onStop checks
     * it so it does not unregister when no connection was made.
     */
    var isBound = false
    /**
     * Null until the service connects; deleteSelectedIssues and onStop dereference it with !!, so
     * both need a live connection.
     */
    private var serviceMessenger: Messenger? = null
    private var adapter: FavoritesAdapter? = null
    /**
     * Assigned in onServiceConnected; onCreateLoader and FavoritesHandler use it with !!, so
     * neither may run before the service connects.
     */
    private var loader: com.a.a.a.a.b? = null;

    /**
     * Adapter positions checked in the current action mode; cleared when a mode starts and read by
     * deleteSelectedIssues.
     */
    private val selectedPositions = ArrayList<Int>()
    /**
     * Sent as replyTo on register and unregister, so the service can address replies to
     * FavoritesHandler and drop this client by the same messenger.
     */
    val replyMessenger = Messenger(FavoritesHandler(this))

    private val multiChoiceListener = object : AbsListView.MultiChoiceModeListener {
        override fun onItemCheckedStateChanged(mode: ActionMode, position: Int, id: Long, checked: Boolean) {
            if (checked) {
                selectedPositions.add(position)
            } else {
                selectedPositions.remove(position)
            }
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val inflater = mode.menuInflater
            inflater.inflate(R.menu.delete_contextual_menu, menu)
            // A new action mode starts with no selection, so positions from an earlier mode are
            // not deleted again.
            selectedPositions.clear()

            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // False means the menu was left unchanged.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val id = item.getItemId()
            when (id) {
                R.id.delete -> {
                    deleteSelectedIssues()
                    // Finishing the mode ends the selection once the delete messages have been
                    // sent.
                    mode.finish()
                    return true
                }
                else -> {}// no op
            }

            return false

        }

        override fun onDestroyActionMode(mode: ActionMode) {

        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // Ignores id and returns the loader built on connection, so it works only because
        // initLoader and restartLoader run after that assignment.
        return this.loader!!
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        adapter!!.swapCursor(cursor)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Null stops the adapter from using the cursor the loader is releasing.
        adapter!!.swapCursor(null)
    }

    override fun onStart() {
        super.onStart()

        // Bind to background service
        activity!!.bindService(Intent(activity, FavoritesService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()

        // Without a connection serviceMessenger may be null, so both unregistering and unbinding
        // are skipped.
        if (!isBound) {
            return
        }

        // Unregister with the service
        val msg = Message.obtain(null, FavoritesService.unregisterWhat)
        msg.replyTo = replyMessenger
        try {
            serviceMessenger!!.send(msg)
        } catch (e: RemoteException) {
        }

        // Runs even if the send failed, so the binding never outlives the started state.
        activity!!.unbindService(serviceConnection)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        showTitle(R.string.favorites_title)
        val view = inflater.inflate(R.layout.favorites_fragment, null)

        val gridView = view.findViewById(R.id.favoritesGridView) as AbsListView
        // No cursor yet, but create adapter to display data in the GridView
        val from = arrayOf(FavoritesDatabaseHelper.nameColumn)
        // Maps the name column of each row into the vertical_name view; the cursor stays null
        // until onLoadFinished supplies one.
        val to = intArrayOf(R.id.vertical_name)
        adapter = FavoritesAdapter(activity!!, R.layout.favorites_item, null, from, to, FavoritesDatabaseHelper.flags)
        gridView.adapter = adapter
        // Setup ContextualActionBar
        gridView.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE_MODAL
        gridView.setMultiChoiceModeListener(multiChoiceListener)
        gridView.setOnItemClickListener(this)

        return view

    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        var path: String?
        Logger.log(TAG, "Item clicked: " + position)
        val gridView = this.getView()!!.findViewById(R.id.favoritesGridView) as AbsListView
        val adapt = gridView.adapter as FavoritesAdapter
        val cursor = adapt.cursor
        // Reads the tapped row from the adapter's current cursor, so positions match what the grid
        // shows.
        cursor.moveToPosition(position)
        val availableColumnIndex = cursor.getColumnIndex(FavoritesDatabaseHelper.issueAvailableColumn)
        val available = cursor.getInt(availableColumnIndex)

        // Only 1 counts as available; any other value takes the download or purchase branch.
        if (available == 1) {
            val verticalPositionColumnIndex = cursor.getColumnIndex(FavoritesDatabaseHelper.verticalNumColumn)
            val verticalPosition = cursor.getInt(verticalPositionColumnIndex)
            val mibPathColumnIndex = cursor.getColumnIndex(FavoritesDatabaseHelper.issueIdColumn)
            val mibPath = cursor.getString(mibPathColumnIndex)
            // get the current mib path
            path = null
            val fragmentTag = this.resources.getString(R.string.nowreading_title)
            // Finds the reading fragment by the now-reading title used as its tag; the !! throws
            // if it is missing, and path stays null when it has no issue.
            val fragment = (this.fragmentManager!!.findFragmentByTag(fragmentTag) as? IssueFragment)!!
            path = fragment.issue?.issueUrl


            val indexHTMLFile = File(mibPath, "index.html")
            // Checked in order: a folder containing index.html opens as HTML content, the same
            // folder as the open issue jumps within it, and any other folder is loaded as a new
            // issue.
            if (indexHTMLFile.exists()) {
                EventBus.getDefault().post(OpenHtmlContentEvent(activity!!.resources.getString(R.string.non_mib_content_title), "file://" + mibPath + "/index.html"))
            } else if (mibPath == path) {
                // jump to the favorite's page
                val ev = JumpEvent()
                ev.mVerticalPosition = verticalPosition
                // Posted sticky so EventBus keeps it for a subscriber that registers after the
                // fragment switch below.
                EventBus.getDefault().postSticky(ev)
                // Removes this fragment before the switch event so the reader becomes visible.
                this.fragmentManager!!.beginTransaction().remove(this).commit()

                // switch fragment
                EventBus.getDefault().post(SwitchFragmentEvent(this.resources.getString(R.string.nowreading_title)))

            } else {
                // load another issue
                val ev = LoadNewMIBEvent()
                ev.mMIBPath = mibPath
                ev.mStartVertical = verticalPosition

                EventBus.getDefault().post(ev)
            }
        } else {
            // Switches to the issues tab first, so the switch happens even if parsing or the
            // product lookup fails below.
            EventBus.getDefault().post(SwitchFragmentEvent(this.resources.getString(R.string.issues_title)))
            // we've selected an item
            val idColumnIndex = cursor.getColumnIndex(FavoritesDatabaseHelper.issueIdColumn)
            val id = cursor.getString(idColumnIndex)
            val productId: Long
            try {
                // The product id is the text after the last separator, e.g. "issues/123" gives pos
                // 7 and 123; with no separator pos is 0 and the whole id is parsed.
                val pos = id.lastIndexOf(File.separator) + 1
                productId = id
                        .substring(pos)
                        .toLong()
            } catch (e: NumberFormatException) {
                Toast.makeText(activity, R.string.favorite_download_failure_string, Toast.LENGTH_LONG).show()
                return
            }

            val wlm = WhiteLabelManager.get()
            val pi: ProductInfo? = wlm!!.products.findProduct(productId, 0)
            // A product that is not found is ignored without a message.
            if (pi == null) {
                return
            }

            // For an entitled product the issue id goes to the dialog as "path", and the dialog
            // parses the product id again.
            if (pi.state == ProductInfo.STATE_ENTITLED) {
                val dialogueArgs = Bundle()
                dialogueArgs.putInt("title", R.string.favorites_download_title)
                dialogueArgs.putInt("msg", R.string.favorites_download_message)
                dialogueArgs.putString("path", id)
                val confirmDialogFragment = ConfirmDialogFragment()
                confirmDialogFragment.arguments = dialogueArgs
                confirmDialogFragment.show(this.fragmentManager!!, null)
            }

            // For STATE_NONE a purchase is requested; any other state does nothing beyond the tab
            // switch.
            if (pi.state == ProductInfo.STATE_NONE) {
                EventBus.getDefault().post(PurchaseProductEvent(pi))
            }

        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (activity as AlvaVexActivity).setRefreshEnabled(false)
    }

    /**
     * The cursor is not refreshed during the loop, so every stored position still indexes the rows
     * as they were shown when the mode began.
     */
    private fun deleteSelectedIssues() {
        val gridView = this.view!!.findViewById(R.id.favoritesGridView) as AbsListView
        val adapt = gridView.adapter as FavoritesAdapter
        val cursor = adapt.cursor

        for (position in selectedPositions) {
            var msg = Message.obtain(null, FavoritesService.removeWhat)
            var msgData = Bundle()

            cursor.moveToPosition(position)

            var idColumnIndex = cursor.getColumnIndex(FavoritesDatabaseHelper.issueIdColumn)
            val issueId = cursor.getString(idColumnIndex)

            val verticalIdColumnIndex = cursor.getColumnIndex(FavoritesDatabaseHelper.verticalIdColumn)
            val verticalId = cursor.getString(verticalIdColumnIndex)

            val verticalPositionColumnIndex = cursor.getColumnIndex(FavoritesDatabaseHelper.verticalNumColumn)
            // The vertical position goes only into the local FavoriteEvent and is not sent to the
            // service.
            val verticalPosition = cursor.getInt(verticalPositionColumnIndex)

            msgData.putString(FavoritesService.issueIdKey, issueId)
            msgData.putString(FavoritesService.verticalIdKey, verticalId)
            msg.data = msgData
            try {
                // Contact FavoritesService to remove this item from favorites
                serviceMessenger!!.send(msg)
            } catch (e: RemoteException) {
            }

            val ev = FavoriteEvent()
            ev.mIssueID = issueId
            ev.mVerticalID = verticalId
            ev.mVerticalPosition = verticalPosition
            EventBus.getDefault().post(ev)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Wraps the binder so messages can be sent to the service.
            serviceMessenger = Messenger(service)
            isBound = true

            // Register ourselves with the service
            val msg = Message.obtain(null, FavoritesService.registerWhat)
            msg.replyTo = replyMessenger
            try {
                serviceMessenger!!.send(msg)
            } catch (e: RemoteException) {
            }

            val bundle = Bundle()
            // Uses the service's static instance for its context and database; the !! throws if
            // that instance is null.
            val adapter = FavoritesService.instance!!
            // A new loader is built on every connection and replaces the one from any earlier
            // binding.
            this@FavoritesFragment.loader = com.a.a.a.a.b(adapter.applicationContext, adapter.database, FavoritesDatabaseHelper.allBookmarksQuery, null)
            try {
                // initLoader alone would keep an existing loader under the same id from an earlier
                // binding; restartLoader discards it and calls onCreateLoader again so the new
                // loader is used.
                loaderManager.initLoader(LOADER_ID, bundle, this@FavoritesFragment)

                loaderManager.restartLoader(LOADER_ID, bundle, this@FavoritesFragment)

            } catch (e: IllegalStateException) {
                // Failure is only logged, leaving the grid without a cursor.
                Log.e(TAG, "Unable to init loader", e)
            }

        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // Clearing the messenger and flag makes onStop skip its unregister step after the
            // connection is lost.
            isBound = false
            serviceMessenger = null
        }
    }

    /**
     * Holds the fragment weakly so queued replies do not keep a destroyed fragment alive.
     */
    internal class FavoritesHandler(fragment: FavoritesFragment) : Handler() {
        private val fragmentRef: WeakReference<FavoritesFragment>

        init {
            this.fragmentRef = WeakReference(fragment)
        }

        override fun handleMessage(msg: Message) {
            // Messages that arrive after the fragment is gone are dropped.
            val fragment = this.fragmentRef.get() ?: return
            val what: Int
            what = msg.what
            when (what) {
                // Reacts only to removal replies, making the loader fetch a new cursor without the
                // deleted rows; other codes go to the base handler.
                FavoritesService.removeWhat
                -> fragment.loader!!.onContentChanged()// get a new cursor so that the new data is shown
                else -> super.handleMessage(msg)
            }
        }
    }

    /**
     * Asks whether to download an entitled favorite. Yes switches to the issues tab, parses the
     * product id from the last segment of "path" in the same way as onItemClick and starts the
     * download; No cancels.
     */
    class ConfirmDialogFragment : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // The arguments must be set, as onItemClick does; a missing int key reads as 0.
            val titleResId = arguments!!.getInt("title")
            val msgResId = arguments!!.getInt("msg")
            val path = arguments!!.getString("path")

            val dlgBuilder = AlertDialog.Builder(activity as AppCompatActivity)
            return dlgBuilder.setTitle(titleResId)
                    .setMessage(msgResId)
                    .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, which ->
                        // set tab that was selected
                        EventBus.getDefault().post(SwitchFragmentEvent(this@ConfirmDialogFragment.resources.getString(R.string.issues_title)))

                        var productId: Long = 0
                        try {
                            val pos = path!!.lastIndexOf(File.separator) + 1
                            productId = path
                                    .substring(pos)
                                    .toLong()
                        } catch (e: NumberFormatException) {
                            // Unlike onItemClick, a non-numeric id closes the dialog without a
                            // toast or download.
                            return@OnClickListener
                        }

                        WhiteLabelManager.get()!!.downloadProductById(productId)
                    })
                    .setNegativeButton(android.R.string.no, CancelClickListener).create()
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

    }

    /**
     * One shared listener; cancel notifies any cancel listener and then dismisses the dialog.
     */
    private object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog!!.cancel()
        }
    }

    companion object {
        private val TAG = "b"
        /**
         * Keys the cursor loader in this fragment's LoaderManager for both initLoader and
         * restartLoader.
         */
        private val LOADER_ID = 43
    }


}
