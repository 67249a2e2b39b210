/*
 * Registered as the search view's search-click listener, it stretches the search view across the
 * top bar and hides the title and back button, which SearchCloseListener restores.
 */
package com.alvavex.svenbenny.whitelabelapplication.library

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

/**
 * [:android:widget/OnOpenListener] which widens the search bar and hides the title and back button.
 */
internal class SearchOpenListener(private val fragment: LibraryFolderFragment) : View.OnClickListener {

    override fun onClick(view: View?) {

        // Same alignment rules as SearchCloseListener; only the width changes, to MATCH_PARENT, so
        // the field fills the top bar.
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)

        fragment.searchView.layoutParams = layoutParams

        val title = fragment.titleViewAccess
        if (title != null) {
            title!!.visibility = View.GONE
        }

        val backButton = fragment.backButton
        if (backButton != null) {
            backButton!!.visibility = View.GONE
        }
    }

}
