/*
 * Supplies the two library pages to a pager, using fragment instances passed to the public
 * constructor and otherwise creating new ones. Page titles come by position from a string array
 * resource. isViewFromObject records the last fragment of each type it is asked about in companion
 * fields, letting other code reach the live pages.
 */
package com.alvavex.svenbenny.whitelabelapplication.library

import android.app.Activity
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.View

import com.adi.communication.R

/**
 * Private, so every adapter is built through the four-argument constructor.
 */
internal class LibraryPagerAdapter private constructor(private val mActivity: Activity,
                                                       fm: FragmentManager) : FragmentPagerAdapter(fm) {
    companion object LibraryPagerCompanion {
        /**
         * Static, so these references outlive the adapter and keep the last pages seen until
         * replaced.
         */
        var currentLibraryView: LibraryViewFragment? = null
            get(): LibraryViewFragment? {
                return field
            }

        var currentDownloadedIssues: LibraryDownloadedIssuesFragment? = null
            get(): LibraryDownloadedIssuesFragment? {
                return field
            }
    }

    private val pageCount = 2
    private lateinit var titles: Array<String>
    private var libraryViewFragment: LibraryViewFragment? = null
    private var libDownloadedIssues: LibraryDownloadedIssuesFragment? = null

    init {
        titles = mActivity.resources.getStringArray(R.array.titles_array)
    }

    constructor(mActivity: Activity,
                fm: FragmentManager,
                libraryViewFragment: LibraryViewFragment,
                libDownloadedIssues: LibraryDownloadedIssuesFragment) : this(mActivity, fm) {
        this.libraryViewFragment = libraryViewFragment
        this.libDownloadedIssues = libDownloadedIssues
    }

    override fun getItem(position: Int): Fragment? {
        when (position) {
            0 -> return if (libraryViewFragment != null) libraryViewFragment else LibraryViewFragment()
            1 -> return if (libDownloadedIssues != null) {
                libDownloadedIssues
            } else LibraryDownloadedIssuesFragment()
        }
        // Any position other than 0 or 1 yields null.
        return null
    }

    override fun getItemPosition(obj: Any): Int {
        return super.getItemPosition(obj)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        if (obj is LibraryViewFragment) {
            currentLibraryView = obj
        } else if (obj is LibraryDownloadedIssuesFragment) {
            currentDownloadedIssues = obj
        }
        return super.isViewFromObject(view, obj)
    }

    override fun getCount(): Int {
        return pageCount
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Throws if the resource array has fewer entries than the requested position.
        return titles[position]
    }
}
