/*
 * Reverses SearchOpenListener when the search view closes, shrinking it back to its content width
 * at the right and end of its parent and making the title and back button visible again.
 */
package com.alvavex.svenbenny.whitelabelapplication.library

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.SearchView

/**
 * [:android:widget/OnCloseListener] which resets the size of the search bar.
 */
internal class SearchCloseListener(private val fragment: LibraryFolderFragment) : SearchView.OnCloseListener {

    override fun onClose() : Boolean {

        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)

        fragment.searchView.layoutParams = layoutParams

        val title = fragment.titleViewAccess
        if (title != null) {
            title!!.visibility = View.VISIBLE
        }

        val backButton = fragment.backButton
        if (backButton != null) {
            backButton!!.visibility = View.VISIBLE
        }

        // Returning false lets the SearchView carry on with its own close handling after this
        // layout reset.
        return false
    }

}
