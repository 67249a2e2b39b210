package com.alvavex.svenbenny.whitelabelapplication.views

import android.view.View

/**
 * Shows the favorite star of a narrow product cell.
 */
internal class FavoriteStarOnRunnable(private val starButton: View) : Runnable {
    override fun run() {
        starButton.visibility = View.VISIBLE
    }
}
