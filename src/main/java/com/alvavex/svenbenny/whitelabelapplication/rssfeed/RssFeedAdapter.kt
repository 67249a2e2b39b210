/*
 * Binds a fixed list of RssFeedItem to RecyclerView rows inflated from item_rss_feed. Each row
 * shows a title, a description and an optional image. A tap on the row's linear layout opens
 * WebViewActivity at the item's link, started from the given activity. Images load through the
 * shared ImageLoader, using options built once in init.
 */
package com.alvavex.svenbenny.whitelabelapplication.rssfeed

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.adi.communication.R
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader

class RssFeedAdapter(mRssFeedModels: List<RssFeedItem>, private val activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Built once in init with memory and disk caching enabled, and shared by every bind.
     */
    private val imageOptions: DisplayImageOptions
    private val items: List<RssFeedItem> = mRssFeedModels

    init {
        val options = DisplayImageOptions.Builder()
        options.cacheInMemory(true)
        options.cacheOnDisk(true)
        imageOptions = options.build()
    }

    /**
     * Holds the item it was made for. A new listener is attached on each bind, so a recycled row
     * always opens its current item.
     */
    inner class ItemClickListener internal constructor(private val item: RssFeedItem) : View.OnClickListener {

        override fun onClick(v: View?) {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtras(WebViewActivity.buildArguments(item.link,false,false))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only returns RssFeedViewHolder.
        val feedViewHolder = holder as RssFeedViewHolder
        val item = items[position]
        feedViewHolder.rootView.findViewById<TextView>(R.id.feed_title).text = item.title
        feedViewHolder.rootView.findViewById<TextView>(R.id.feed_description).text = item.description
        feedViewHolder.rootView.findViewById<LinearLayout>(R.id.rss_feed_linear_view).setOnClickListener(ItemClickListener(item))
        val feedImage = feedViewHolder.rootView.findViewById<ImageView>(R.id.feed_image)
        // Both branches set visibility because a recycled row may still show the previous item's
        // image. A null or empty imageUrl hides the view entirely.
        if (item.imageUrl != null && item.imageUrl != "") {
            feedImage.visibility = View.VISIBLE
            ImageLoader.getInstance().displayImage(item.imageUrl, feedImage, imageOptions)
        } else {
            feedImage.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val rssFeedView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_rss_feed, parent, false)
        return RssFeedViewHolder(rssFeedView)
    }

    override fun getItemCount() = items.size

    class RssFeedViewHolder(rssFeedView: View) : RecyclerView.ViewHolder(rssFeedView) {
        /**
         * Views are looked up from this root with findViewById on every bind rather than cached
         * here.
         */
        val rootView: View = rssFeedView
    }
}
