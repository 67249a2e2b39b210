/*
 * Lists the downloaded products in a multi-choice list and deletes the checked ones after a
 * confirmation dialog. onCreateView loads the products from WhiteLabelManager into a
 * ProductAdapter and stores the SharedPreferences and editor in companion fields, which the dialog
 * later reads. The delete item, from either the options menu or the action-mode callback, gathers
 * the checked ProductInfo rows and passes them to DeleteConfirmDialog in its arguments. On
 * confirmation, each product is deleted, audio is stopped if the open IssueFragment shows that
 * product, and cached search data is dropped. Before API 21, the companion init looks up
 * mChildFragmentManager by reflection so that onDetach can clear it.
 */
package com.alvavex.svenbenny.whitelabelapplication.archive

import android.app.Dialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import com.adi.communication.R
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.fragment.IssueFragment
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelManager
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductAdapter
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener
import de.greenrobot.event.EventBus
import java.lang.reflect.Field

class ArchiveListFragment : Fragment(), AdapterView.OnItemClickListener {
    private var listView: AbsListView? = null

    private val actionModeCallback = ActionModeCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val archiverListView = inflater.inflate(R.layout.archive_list_view, null)
        listView = archiverListView.findViewById<View>(R.id.archive_list) as AbsListView
        // The dialog's positive button uses these companion fields with !!, so this method must
        // run before any deletion is confirmed.
        preferences = activity!!.getSharedPreferences(PREFS_NAME, 0)
        editor = preferences!!.edit()
        val manager = WhiteLabelManager.get()
        val products = manager!!.loadDownloadedProducts()

        val productsList = ArrayList(products!!)
        val adapter = ProductAdapter(activity!!, 0, productsList)
        // The value 2 is AbsListView.CHOICE_MODE_MULTIPLE, so the list keeps its own checked state
        // for several rows, and the delete handlers read that state.
        listView!!.setChoiceMode(2)
        listView!!.setAdapter(adapter)
        listView!!.setOnItemClickListener(this)

        val config = ImageLoader.getInstance()
        // The arguments are the loader, pauseOnScroll false and pauseOnFling true, so image
        // loading pauses only during a fling, not during a slow drag.
        val defaultConfig = PauseOnScrollListener(config, false, true)
        listView!!.setOnScrollListener(defaultConfig)
        return archiverListView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The host activity must be a AlvaVexActivity, otherwise this cast throws.
        activity.let {
            (it as AlvaVexActivity).showBackButton()
        }
    }

    override fun onItemClick(parent: AdapterView<*>, itemView: View, position: Int, id: Long) {
        // The list toggles the checked state itself in multiple-choice mode; this handler reads
        // checkedItemPositions but changes nothing.
        listView!!.checkedItemPositions
    }

    override fun onDetach() {
        super.onDetach()
        // Resets the child fragment manager through reflection
        if (childFragmentManagerField != null) {
            try {
                // The field is null on API 21 and later, or when the lookup failed, and then
                // nothing happens. A failed set is logged and not rethrown.
                childFragmentManagerField!!.set(this, null)
            } catch (ex: Exception) {
                Logger.error(TAG, "Error setting mChildFragmentManager field", ex)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Clearing first drops any items already in the menu, so this fragment's menu holds only
        // the delete contextual menu.
        menu!!.clear()
        inflater!!.inflate(R.menu.delete_contextual_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.delete -> {
                val size = listView!!.count
                val allChecked = listView!!.checkedItemPositions
                val itemsToDelete = ArrayList<ProductInfo>()
                // Every position from 0 to count-1 is checked; the sparse array gives false for
                // positions never checked. For example, with 4 rows and rows 0 and 2 checked, two
                // items are collected.
                for (i in 0 until size) {
                    if (allChecked.get(i)) {
                        val checkedItem = listView!!.getItemAtPosition(i)
                        // The cast depends on the adapter holding only ProductInfo items.
                        itemsToDelete.add(checkedItem as ProductInfo)
                    }
                }

                // If nothing is checked, no dialog is shown.
                if (!itemsToDelete.isEmpty()) {
                    val deleteConfirmDialog = ArchiveListFragment.DeleteConfirmDialog.newInstance(R.string.archive_dialog_title, R.string.archive_dialog_message, itemsToDelete)
                    deleteConfirmDialog.show(fragmentManager!!, null)
                }
            }
        }
        // The super result is returned even after a delete, so the item is not reported as
        // consumed here.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Offers the same delete action in a contextual action bar; ending the mode also pops the back
     * stack.
     */
    private inner class ActionModeCallback : ActionMode.Callback {

        override fun onDestroyActionMode(mode: ActionMode) {
            // This runs whenever the mode is destroyed, including after mode.finish() below, so
            // leaving the action bar also leaves this screen.
            fragmentManager?.popBackStack()
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val inflater = mode.menuInflater
            inflater.inflate(R.menu.delete_contextual_menu, menu)
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, menuItem: MenuItem): Boolean {
            when (menuItem.itemId) {
                R.id.delete -> {
                    val size = listView!!.count
                    val allChecked = listView!!.checkedItemPositions
                    val itemsToDelete = ArrayList<ProductInfo>()
                    for (i in 0 until size) {
                        if (allChecked.get(i)) {
                            val item = listView!!.getItemAtPosition(i)
                            itemsToDelete.add(item as ProductInfo)
                        }
                    }

                    if (!itemsToDelete.isEmpty()) {
                        val deleteConfirmDialog = ArchiveListFragment.DeleteConfirmDialog.newInstance(R.string.archive_dialog_title, R.string.archive_dialog_message, itemsToDelete)

                        deleteConfirmDialog.show(fragmentManager!!, null)
                        // Action picked, so close the CAB
                        mode.finish()
                    }
                }
            }
            return true
        }

        /**
         * Returning false tells the framework that the menu was not changed.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }
    }

    /**
     * Confirmation dialog that gets its title, message and the products to delete from its
     * arguments. The yes button deletes each product, stops matching audio playback, removes the
     * now-reading fragment when the activity has no mib content, and clears saved search data; no
     * leaves everything unchanged.
     */
    class DeleteConfirmDialog : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val titleRes = arguments!!.getInt("title")
            val msgRes = arguments!!.getInt("msg")
            val items = arguments!!.getParcelableArrayList<ProductInfo>("items")
            // The host must be an AppCompatActivity, and later casts also require it to be an
            // AlvaVexActivity.
            val alertDialog = activity as AppCompatActivity

            return AlertDialog.Builder(alertDialog).setTitle(titleRes).setMessage(msgRes).setPositiveButton(android.R.string.yes, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {

                    for (productInfo: ProductInfo in items!!) {
                        val fm = alertDialog.supportFragmentManager
                        // The now-reading fragment is found by a tag that is the text of a string
                        // resource, not a fixed constant.
                        val currentReadfragment: Fragment? = fm!!.findFragmentByTag(resources.getString(R.string.nowreading_title))
                        val frag = currentReadfragment as? IssueFragment
                        // A product counts as open when its issueDirectory equals the shown
                        // issue's issueUrl. For example, if both are the same path, a stop event
                        // is posted before the files are deleted.
                        if (frag != null && !frag.isRemoving && frag.issue != null && productInfo.issueDirectory != null
                                && productInfo.issueDirectory.equals(frag.issue!!.issueUrl)) {
                            val event = AudioPlaylistEvent()
                            event.mAction = "stop"
                            EventBus.getDefault().post(event)
                        }

                        // This check runs once per product, but after the first removal the tag
                        // lookup returns null, so each later ?.let does nothing.
                        if (!(alertDialog as AlvaVexActivity).hasMibContent) {
                            fm.findFragmentByTag(resources.getString(R.string.nowreading_title))?.let { fm.beginTransaction().remove(it).commit() }
                        }
                        WhiteLabelManager.get()!!.deleteProduct(productInfo)
                        // The search cache key is removed with a synchronous commit on the first
                        // product where it exists, and later checks find it gone.
                        if (preferences!!.contains(ArchiveListFragment.SEARCHED_DATA_KEY)) {
                            editor!!.remove(ArchiveListFragment.SEARCHED_DATA_KEY)
                            editor!!.commit()
                        }
                    }
                    // A single pop runs after all the products are handled, not one per product.
                    alertDialog.supportFragmentManager.popBackStack()

                    (alertDialog as AlvaVexActivity).setBackNavigationMode(false)
                    (alertDialog as AlvaVexActivity).pendingIssueSwitch = false
                }
            }).setNegativeButton(android.R.string.no, CancelClickListener).create()
        }

        /**
         * The no button only cancels the dialog, so nothing is deleted.
         */
        private object CancelClickListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                dialog!!.cancel()
            }
        }

        companion object DeleteConfirmDialogFactory {
            fun newInstance(titleRes: Int, msgRes: Int, items: java.util.ArrayList<ProductInfo>): DeleteConfirmDialog {
                // The keys "title", "msg" and "items" must match the ones read in onCreateDialog.
                // Because they are stored as arguments, they survive when the dialog is recreated.
                val b = Bundle()
                b.putInt("title", R.string.archive_dialog_title)
                b.putInt("msg", R.string.archive_dialog_message)
                b.putParcelableArrayList("items", items)
                val frag = DeleteConfirmDialog()
                frag.arguments = b
                return frag
            }
        }
    }

    companion object {
        private val TAG = "b"

        // Reflective handle on Fragment.mChildFragmentManager, only looked up before API 21
        private var childFragmentManagerField: Field? = null

        private val PREFS_NAME = "search_file"
        private val SEARCHED_DATA_KEY = "searched_data"
        /**
         * These are shared by all instances, and each onCreateView call overwrites them.
         */
        private var preferences: SharedPreferences? = null
        private var editor: SharedPreferences.Editor? = null

        /**
         * Runs once, when the class is first used. On API 21 and later no lookup is done.
         */
        init {
            if (Build.VERSION.SDK_INT < 21) {
                var childFragmentManager: Field? = null
                try {
                    childFragmentManager = Fragment::class.java.getDeclaredField("mChildFragmentManager")
                    childFragmentManager!!.isAccessible = true
                } catch (ex: NoSuchFieldException) {
                    // After a failed lookup only a log entry is written, and the field stays null,
                    // so onDetach skips the reset.
                    Logger.error(TAG, "Error getting mChildFragmentManager field", ex)
                }
                childFragmentManagerField = childFragmentManager
            } else {
                childFragmentManagerField = null
            }
        }
    }
}
