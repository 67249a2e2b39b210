package com.alvavex.svenbenny.applib.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

/**
 * A simple [Fragment] subclass.
 * To use this class, call RetainedFragment.findOrCreate(...)
 * and use [RetainedFragment.value].
 */
class RetainedFragment<T> : Fragment() {

    /**
     * variable that will be saved when entire activity is destroyed on orientation change
     */
    var value: T? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this object and its value across activity recreation such as rotation. Nothing is
        // written to a Bundle, so value does not survive process death.
        retainInstance = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * finds predetermined RetainFragment in FragementManager, creates it if not found
         *
         * @param fm  FragmentManager
         * @param tag tag to call to it
         * @param T Variable type to save
         * @return the new/retrieved RetainFragment
         */
        fun <T> findOrCreate(fm: FragmentManager, tag: String): RetainedFragment<T> {
            // The cast is unchecked, so each tag must only ever be used with one type T.
            var fragment: RetainedFragment<T>? = fm.findFragmentByTag(tag) as RetainedFragment<T>?
            if (fragment == null) {
                // A newly created fragment has a null value, so the caller must set it.
                fragment = RetainedFragment()
                fm.beginTransaction().add(fragment, tag).commit()
            }
            return fragment
        }
    }
}
