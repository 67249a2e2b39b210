package com.alvavex.svenbenny.applib.favorites

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.support.v4.app.DialogFragment
import android.support.v4.app.LoaderManager
import android.support.v4.content.Loader
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.Toast
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R2
import com.alvavex.svenbenny.applib.fragment.IssueFragment as ContentFragment
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.mibkit.adapters.IssueFragmentPagerAdapter
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import de.greenrobot.event.EventBus
import java.lang.ref.WeakReference

/**
 * Dialog used to display the favorites UI. This dialog displays the favorite
 * verticals for the current issue, that is the Issue Fragment that is currently
 * loaded in the Reading window.
 *
 */
class FavoritesDialog : DialogFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Defines the messenger that will be used to send messages to the
     * Favorites Service
     */
    var serviceMessenger: Messenger? = null

    /**
     * Defines if the service is bound. If not the activity won't
     * be able to call the send messages to the service.
     */
    var serviceBound = false

    /**
     * Defines the messenger used to reply messages from other components
     */
    val replyMessenger = Messenger(MessageHandler(this))

    /**
     * Defines the adapter containing the added favorites
     */
    private var adapter: FavoritesAdapter? = null

    /**
     * Defines the CursorLoader if the dialog and the adapter having the
     * results from when a query is executed.
     */
    private var loader: com.a.a.a.a.b? = null

    /**
     * Defines the key that binds the favorites to a certain issue
     */
    private var issueId: String? = null

    /**
     * Defines the Handler used to handle the messages replied by the
     * favorites service
     */
    class MessageHandler constructor(dialog: FavoritesDialog) : Handler() {

        /**
         * A weak reference lets the dialog be collected while replies are queued; replies arriving
         * after that are dropped.
         */
        private val dialogRef = WeakReference(dialog)

        override fun handleMessage(msg: Message) {
            val dialog = dialogRef.get()

            if (dialog != null) {
                when (msg.what) {
                    // loader is assigned in onServiceConnected right after the register message is
                    // sent; both run on the main thread, so a reply is handled only after that
                    // assignment.
                    FavoritesService.addWhat, FavoritesService.removeWhat -> dialog.loader!!.onContentChanged()

                    else -> super.handleMessage(msg)
                }
            }
        }
    }

    /**
     * Throws until onServiceConnected has assigned loader.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return loader!!
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        // swapCursor returns the previous cursor without closing it.
        adapter!!.swapCursor(data)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Drops the adapter's cursor, leaving the list empty.
        adapter!!.swapCursor(null)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = super.onCreateDialog(savedInstanceState)

        val window = dialog.window

        val layout = window!!.attributes

        // animate the window
        layout.windowAnimations = R2.style.BookmarksAnimationStyle
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // get the issue id
        val manager = fragmentManager!!

        // get the issue fragment loaded in the reading window
        val title = resources.getString(R2.string.nowreading_title)
        // Looked up by the localized title string, so the tag must match that string; a missing
        // fragment throws here.
        val host = manager.findFragmentByTag(title) as ContentFragment

        // get the issue id from the loaded issue
        if (host.issue != null) {
            issueId = host.issue!!.getIssueUrl()
        } else {
            // Without a loaded issue the dialog is dismissed, but onCreateDialog must still return
            // one.
            dismissAllowingStateLoss()
        }

        return dialog
    }

    /**
     * Connection used to bind the activity to the service and
     * instantiate the cursor used to load the favorite verticals
     */
    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {

            this@FavoritesDialog.serviceMessenger = Messenger(service)
            this@FavoritesDialog.serviceBound = true


            // create the register message
            val msg = Message.obtain(null, FavoritesService.registerWhat)
            // Replies from the service reach MessageHandler through this messenger.
            msg.replyTo = replyMessenger

            try {
                // A failed send is ignored; the loader is still created below.
                this@FavoritesDialog.serviceMessenger!!.send(msg)
            } catch (re: RemoteException) {
                // do nothing
            }

            // instantiate the cursor loader
            val instance = FavoritesService.instance

            // The arguments match bookmarksByTypeQuery: type "2", then the issue id, so only
            // favorites stored with type 2 for this issue are listed.
            loader = com.a.a.a.a.b(instance!!.getApplicationContext(), instance.database as SQLiteOpenHelper?,
                    FavoritesDatabaseHelper.bookmarksByTypeQuery,
                    arrayOf("2", issueId!!))


            loaderManager.restartLoader(requestCode, Bundle.EMPTY, this@FavoritesDialog)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            this@FavoritesDialog.serviceMessenger = null
            this@FavoritesDialog.serviceBound = false
        }
    }

    override fun onStart() {
        super.onStart()

        // bind to the service
        val service = this.activity!!

        val intent = Intent(activity, FavoritesService::class.java)
        // Bound here and unbound in onStop, so the binding follows the visible lifetime;
        // BIND_AUTO_CREATE starts the service if needed.
        service.bindService(intent, serviceConnection,
                Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()

        // remove the service communication
        val msg = Message.obtain(null, FavoritesService.unregisterWhat)
        msg.replyTo = replyMessenger

        // serviceMessenger stays null until the service connects, so no unregister is sent before
        // that.
        if (null != this.serviceMessenger) {
            try {
                this.serviceMessenger!!.send(msg)
            } catch (e: RemoteException) {
                // do nothing
            }

        }

        // unbind the service
        val service = this.activity!!
        service.unbindService(serviceConnection)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // create the view of the dialog
        val root = inflater.inflate(R2.layout.favorites_dialog, null)

        val listView = root.findViewById(R2.id.bookmarksListView) as ListView

        // create the favorites adapter
        val from = arrayOf(FavoritesDatabaseHelper.nameColumn)
        val to = intArrayOf(R2.id.vertical_name)

        adapter = FavoritesAdapter(activity!!, R2.layout.favorites_item,
                null, from, to, FavoritesDatabaseHelper.flags)

        listView.adapter = adapter
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {

            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                val cursor = adapter!!.getCursor()

                // The position comes from the clicked row, so the shared cursor is moved there
                // first.
                cursor.moveToPosition(position)

                val vpos = cursor.getInt(cursor.getColumnIndex(FavoritesDatabaseHelper.verticalNumColumn))
                // create & send jump event
                val event = JumpEvent()
                event.mVerticalPosition = vpos

                EventBus.getDefault().post(event)

                this@FavoritesDialog.dismiss()
            }
        }

        val addButton = root.findViewById(R2.id.favorites_plus_button) as ImageView

        addButton.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {

                val activity = this@FavoritesDialog.activity!!
                // The page currently shown in the pager decides which vertical gets added.
                val pager = activity.window.findViewById(R2.id.pager) as IssueViewPager
                val adapter = pager.adapter as IssueFragmentPagerAdapter?
                val fragment = adapter!!.getFragmentAt(pager.currentItem)

                val verticalID = fragment!!.getVerticalId()

                val instance = FavoritesService.instance

                // An existing favorite shows a toast and returns, so the same vertical is never
                // added twice from here.
                if (instance!!.isFavorite(issueId, verticalID)) {

                    // show the user the vertical is already added to the
                    // favorites list

                    Toast.makeText(activity, R2.string.favorites_already_added,
                            Toast.LENGTH_SHORT).show()

                    return
                }

                val name = fragment.getVerticalName()
                val position = fragment.getPosition()

                // add the vertical to the favorites list
                val maActivity = activity as AlvaVexActivity

                // Type 2 is the value the list query binds, so the new favorite appears in this
                // dialog.
                maActivity.addFavorite(issueId!!, verticalID, name, position,
                        2, true)

                // create & send favorite event
                val event = FavoriteEvent()
                // 1 marks an addition; the adapter's remove button posts 2.
                event.mType = 1
                event.mIssueID = issueId
                event.mVerticalID = verticalID
                event.mVerticalPosition = position

                EventBus.getDefault().post(event)
            }
        })

        return root
    }

    companion object {

        private val requestCode = 42

        /**
         * Creates a new instance of the Favorites dialog.  Should not be created
         * directly, but rather through calls to this method.
         */
        fun newInstance(): FavoritesDialog {
            val dialog = com.alvavex.svenbenny.applib.favorites.FavoritesDialog()
            // Theme 0 keeps the default theme for the chosen style.
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0)
            return dialog
        }
    }
}
