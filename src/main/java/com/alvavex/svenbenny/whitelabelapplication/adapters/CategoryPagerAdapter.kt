package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.PagerAdapter
import com.adi.communication.R
import com.google.gson.GsonBuilder
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.svenbenny.whitelabelapplication.archive.ArchiveFragment
import com.alvavex.svenbenny.whitelabelapplication.archive.CategoryFragment
import com.alvavex.svenbenny.whitelabelapplication.archive.IssueListFragment
import com.alvavex.svenbenny.whitelabelapplication.archive.ShelfFragment

/**
 * Provides a pager with the default issue tabs followed by one tab per category.
 */
class CategoryPagerAdapter(c: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {

    /**
     * Null until the first setCategories. It lets repeat calls with equal categories return early
     * and decides whether saveState writes anything.
     */
    private var categories : Categories? = null

    // Bumped whenever the category tabs are replaced, so new category pages get fresh item ids.
    private var categoryGeneration = 0L

    interface TabItem {
        val title: String?
    }

    /**
     * Tab order is page order: the three default tabs first, then one tab per category.
     */
    val tabs = ArrayList<TabItem>()

    // Adds the default tabs
    init {
        var title = c.getResources().getString(R.string.all_issues_title)
        tabs.add(IssueListFragment(title))

        title = c.getResources().getString(R.string.my_issues_title)
        tabs.add(ShelfFragment(title))

        title = c.getResources().getString(R.string.downloaded_issues_title)
        tabs.add(ArchiveFragment(title))
    }

    /**
     * @return : Returns the number of tabs
     * */
    override fun getCount(): Int {
        return tabs.size
    }

    /**
     * @return : Returns the tab name of the different pages
     * */
    override fun getPageTitle(position: Int): CharSequence {
        return tabs[position].title!!
    }

    /**
     * @param position : The position of the requested tab
     * @return Returns the fragment of the tab at the given position
     * */
    override fun getItem(position: Int): Fragment {
        // Every tab is added as a Fragment subclass, so this cast holds for all positions.
        return tabs[position] as Fragment
    }

    override fun getItemId(position: Int): Long {
        if (tabs[position] is CategoryFragment)
            return (categoryGeneration shl 32) + position
        return position.toLong()
    }

    override fun getItemPosition(obj: Any): Int {
        val index = tabs.indexOfFirst { it === obj }
        return if (index >= 0) index else PagerAdapter.POSITION_NONE
    }

    fun setCategories(categories: Categories) {
        if(this.categories != null) {
            if (this.categories == categories)
                return
            // remove category tabs first
            categoryGeneration++
            for (i in tabs.size - 1 downTo 0) {
                if (tabs[i] is CategoryFragment) {
                    tabs.removeAt(i)
                }
            }
        }

        this.categories =  categories
        // Throws if the categories list inside is null.
        for (category in this.categories!!.categories!!) {
            val fragment = CategoryFragment(category)
            tabs.add(fragment)
        }

        // Makes the pager reread the tab count after tabs were added or removed.
        notifyDataSetChanged()
    }

    /**
     * Restores the categories stored by [saveState]
     * @param parcelable : passed state which should be restored
     * @param loader : check Android documentation for details
     * */
    override fun restoreState(parcelable: Parcelable?, loader: ClassLoader?) {
        super.restoreState(parcelable, loader)

        if(parcelable is Bundle) {

            val bundle = parcelable as Bundle
            if(bundle.containsKey(CATEGORIES_KEY)) {

                val json = bundle.getString(CATEGORIES_KEY)

                // Reverses the JSON written by saveState, then rebuilds the category tabs after
                // the defaults.
                val categories = gson.fromJson(json, Categories::class.java)
                setCategories(categories)
            }
        }
    }

    /**
     * Saves the current categories
     * @return : Returns the state to be saved
     * */
    override fun saveState(): Parcelable? {
        val bundle = Bundle()

        // the categories are stored as JSON

        if (categories != null) {
            // With no categories, the key is absent and restoreState keeps only the default tabs.
            bundle.putString(CATEGORIES_KEY, gson.toJson(categories))
        }

        return bundle
    }

    companion object {
        private val gson = GsonBuilder().create()
        private val CATEGORIES_KEY = "categories"
    }
}
