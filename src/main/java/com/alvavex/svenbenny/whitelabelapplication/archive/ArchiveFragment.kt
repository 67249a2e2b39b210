/*
 * A titled grid fragment whose adapter is filtered by the fixed sort mode
 * SortModeAdapter.mode_fourth. Its scroll position turns the hosting AlvaVexActivity's refresh
 * control on or off.
 */
package com.alvavex.svenbenny.whitelabelapplication.archive

import android.annotation.SuppressLint
import com.alvavex.svenbenny.applib.AlvaVexActivity
import java.util.HashMap

@SuppressLint("ValidFragment")
internal class ArchiveFragment() : TitledGridFragment() {
    private var viewCache: HashMap<Any, Any>? = null

    constructor(title: String): this() {
        this.title = title
    }

    override fun getFilter(): Int {
        return com.alvavex.svenbenny.whitelabelapplication.adapters.SortModeAdapter.mode_fourth
    }

    /**
     * Called by the base class's ScrollListener. The cast requires the host activity to be an
     * AlvaVexActivity.
     */
    override fun setScrolledToTop(scrolledToTop: Boolean) {
        (activity as AlvaVexActivity).setRefreshEnabled(scrolledToTop)
    }

    override fun clearCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
