/*
 * A titled grid fragment filtered by SortModeAdapter.mode_second that turns the host
 * AlvaVexActivity's refresh control on or off with scroll position.
 */
package com.alvavex.svenbenny.whitelabelapplication.archive

import android.annotation.SuppressLint
import com.alvavex.svenbenny.applib.AlvaVexActivity
import java.util.HashMap

@SuppressLint("ValidFragment")
internal class ShelfFragment() : TitledGridFragment() {
    constructor(title: String): this() {
        this.title = title
    }

    private var viewCache: HashMap<Any, Any>? = null

    override fun onDestroyView() {
        // Detaches the adapter before the base teardown, so the old ListView no longer refers to
        // the adapter the fragment keeps between views.
        mIssueGridView.adapter = null
        super.onDestroyView()
        clearCache()
    }

    override fun setScrolledToTop(scrolledToTop: Boolean) {
        (activity as AlvaVexActivity).setRefreshEnabled(scrolledToTop)
    }

    override fun getFilter(): Int {
        return com.alvavex.svenbenny.whitelabelapplication.adapters.SortModeAdapter.mode_second
    }

    override fun clearCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }
}
