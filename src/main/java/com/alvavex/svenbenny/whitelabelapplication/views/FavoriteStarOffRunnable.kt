package com.alvavex.svenbenny.whitelabelapplication.views

import android.view.View

/**
 * Hides the favorite star of a narrow product cell, leaving its room to the title.
 */
internal class FavoriteStarOffRunnable(private val starButton: View) : Runnable {
    override fun run() {
        starButton.visibility = View.GONE
    }
}
