package com.alvavex.svenbenny.whitelabelapplication.views

import android.view.View
import com.adi.communication.R

/**
 * Singleton click handler that toggles the favorite star inside the clicked view.
 */
internal object FavoriteStarClickListener : View.OnClickListener {

    override fun onClick(v: View) {
        // The clicked view must contain a FavoriteStarView with this id; otherwise the cast
        // throws.
        val starButton = v.findViewById<View>(R.id.favorite_button) as FavoriteStarView
        starButton.toggle()
    }

}
