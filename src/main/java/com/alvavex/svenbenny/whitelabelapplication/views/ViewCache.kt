package com.alvavex.svenbenny.whitelabelapplication.views

import android.util.SparseArray
import android.view.View

/**
 * Takes over the parent's tag: any tag that is not a SparseArray is replaced. Entries are never
 * cleared.
 */
object ViewCache {

    // Finds a child view by id, caching the lookups in a SparseArray kept in the parent's tag.
    @JvmStatic
    fun <T : View> findView(view: View, id: Int): T? {
        @Suppress("UNCHECKED_CAST")
        var views = view.tag as? SparseArray<View>
        if (views == null) {
            views = SparseArray()
            view.tag = views
        }
        var child: View? = views.get(id)
        // A stored null reads back as null, so missing ids are looked up again on every call.
        if (child == null) {
            child = view.findViewById(id)
            views.put(id, child)
        }
        // Unchecked cast: a wrong T fails only where the result is used.
        @Suppress("UNCHECKED_CAST")
        return child as T?
    }
}
