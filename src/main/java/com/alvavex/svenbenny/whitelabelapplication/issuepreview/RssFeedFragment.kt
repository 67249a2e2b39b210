/*
 * Shows a feed read from the URL in the fragment's arguments, fetching and parsing it off the main
 * thread and listing the items in a RecyclerView. onCreate reads the URL and onCreateView binds
 * the list and the progress bar. onActivityCreated and the refresh menu item each start a new
 * FeedLoadTask when ConnectivityHelper reports a connection, and show a toast otherwise. The task
 * shows the progress bar, parses into the shared items field in the background, then installs an
 * adapter on success or shows an error toast on failure. Both onAttach overloads set mActivity and
 * onDetach clears it, so the task's results are only applied while the fragment is attached.
 */
package com.alvavex.svenbenny.whitelabelapplication.issuepreview

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import com.adi.communication.R
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.fragment.BaseFragment
import com.alvavex.svenbenny.applib.scheduling.ConnectivityHelper
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.whitelabelapplication.rssfeed.RssFeedAdapter
import com.alvavex.svenbenny.whitelabelapplication.rssfeed.RssFeedItem
import com.alvavex.svenbenny.whitelabelapplication.rssfeed.RssParser
import java.io.IOException
import org.xmlpull.v1.XmlPullParserException

/**
 * Fragment to display an rss feed
 */
class RssFeedFragment : BaseFragment() {

    lateinit var mRecyclerView: RecyclerView
    lateinit var feedProgressBar: ProgressBar
    var mActivity: Activity? = null
    /**
     * Written by the background thread in loadFeed and read on the main thread in onPostExecute;
     * it stays null until the first successful parse.
     */
    private var items: List<RssFeedItem>? = null
    /**
     * loadFeed may rewrite this to add a scheme, so later refreshes reuse the prefixed value.
     */
    private var url: String? = null
    /**
     * Holds only the most recently started task, which is the one onDestroy cancels.
     */
    private var loadTask: FeedLoadTask? = null
    private val tag = RssFeedFragment::class.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate; the arguments must be set, because the !! throws otherwise.
        url = arguments!!.getString(WhiteLabelActivity.rssFeedUrlKey)
        super.onCreate(savedInstanceState)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is Activity) {
            // Kept only when the context is an Activity; the older Activity overload below also
            // sets it.
            this.mActivity = context
        }
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        this.mActivity = activity
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that a task finishing later skips its UI work.
        mActivity = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        showTitle(R.string.rss_feed_title)
        // The !! means this view must be inflated with a parent container.
        val view = inflateView(R.layout.rss_feed_view, container!!, false)
        mRecyclerView = view.findViewById(R.id.rss_feed_recycler_view)
        feedProgressBar = view.findViewById(R.id.feed_progress_bar)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Without this call onPrepareOptionsMenu would not run, and the refresh item would stay
        // hidden.
        setHasOptionsMenu(true)
        (mActivity as AlvaVexActivity).setRefreshEnabled(false)
        if (mActivity != null) {
            if (ConnectivityHelper.isConnected(this.mActivity!!)) {
                // A fresh task is created each time because an AsyncTask instance can be executed
                // only once.
                loadTask = FeedLoadTask()
                loadTask!!.execute()
            } else {
                Toast.makeText(mActivity, mActivity!!.resources.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
            }
        }
        super.onActivityCreated(savedInstanceState)
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        val refreshMenuItem = menu!!.findItem(R.id.refresh)
        refreshMenuItem.isVisible = true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == R.id.refresh) {
            if (mActivity != null) {
                if (ConnectivityHelper.isConnected(this.mActivity!!)) {
                    // A refresh repeats the initial load and reuses the same connectivity check
                    // and toast.
                    loadTask = FeedLoadTask()
                    loadTask!!.execute()

                } else {
                    Toast.makeText(mActivity, mActivity!!.resources.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
                }
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (loadTask != null) {
            // cancel(true) interrupts the background thread, and AsyncTask then calls onCancelled
            // instead of onPostExecute, so the UI is not touched.
            loadTask!!.cancel(true)
        }
    }

    inner class FeedLoadTask: AsyncTask<Void, Void,Boolean>() {
        override fun doInBackground(vararg params: Void?): Boolean? {
            return loadFeed(*params)
        }

        override fun onPostExecute(result: Boolean?) {
            // result is never null because loadFeed returns a plain Boolean, so the !! holds.
            if (result!! && items != null && mActivity != null) {
                val adapter = RssFeedAdapter(items!!, mActivity!!)
                // A new layout manager and adapter are set on each success, replacing any earlier
                // list.
                mRecyclerView.layoutManager = LinearLayoutManager(mActivity)
                mRecyclerView.adapter = adapter
                feedProgressBar.visibility = View.GONE
            } else {
                if (mActivity != null) {
                    Toast.makeText(mActivity, mActivity!!.resources.getString(R.string.fetch_feed_error), Toast.LENGTH_LONG).show()
                }
            }
        }

        override fun onPreExecute() {
            // This runs on the main thread before doInBackground, so the bar shows during each
            // load, refreshes included.
            feedProgressBar.visibility = View.VISIBLE
        }

        private fun loadFeed(vararg voids: Void?): Boolean {
            // A null or empty URL returns false, which leads to the error toast.
            if (TextUtils.isEmpty(url)) {
                return false
            }
            try {
                if  (url!!.startsWith("http://") || url!!.startsWith("https://")) {
                } else {
                    url = "http://" + url!!
                }

                    val rssParser = RssParser()
                items = RssParser.parse(url!!)
                return true

            } catch (e: IOException) {
                return false
            } catch (e: XmlPullParserException) {
                return false
            }

        }

    }

}
