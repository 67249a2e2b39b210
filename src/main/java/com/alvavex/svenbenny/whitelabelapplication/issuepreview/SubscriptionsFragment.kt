/*
 * Shows a dialog that lists purchased products, each row with a title, a description and a price
 * button that posts a PurchaseProductEvent on the default EventBus. onCreateView copies the
 * purchasedProducts list from WhiteLabelManager into a SubscriptionAdapter and registers an
 * observer on the products catalogue. Each catalogue change posts a task to the list view that
 * re-adds purchasedProducts, and the adapter's addAll first drops rows with matching ids, so
 * repeated adds replace rows rather than duplicate them. onDestroyView detaches the adapter and
 * unregisters the observer, which pairs each registration with one view.
 */
package com.alvavex.svenbenny.whitelabelapplication.issuepreview

import android.content.Context
import android.database.DataSetObserver
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.adi.communication.R
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelManager
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import de.greenrobot.event.EventBus

class SubscriptionsFragment : android.support.v4.app.DialogFragment() {

    /**
     * Adapter class to display the subscriptions inside the listview
     */
    inner class SubscriptionAdapter(context: Context, resource: Int, objects: ArrayList<ProductInfo>) : ArrayAdapter<ProductInfo>(context, 0, objects) {

        /**
         * Reuses inputView when given and inflates a row otherwise; visibility is set both ways,
         * so a recycled row never keeps a stale hidden or shown state.
         */
        override fun getView(position: Int, inputView: View?, parent: ViewGroup): View? {
            val item = getItem(position)
            val view : View? = inputView ?: LayoutInflater.from(context).inflate(R.layout.subscriptions_list_item, parent, false)
            if (view == null) {
                Logger.error(SubscriptionsFragment.tag,"Unable to inflate subscriptions_list_item")
                return null
            }
            val title = item!!.title
            val titleTextView = view.findViewById(R.id.product_title) as TextView
            if (TextUtils.isEmpty(title)) {
                titleTextView.visibility = View.GONE
            } else {
                titleTextView.text = title
                titleTextView.visibility = View.VISIBLE
            }

            val description = item.description
            val descriptionTextView = view.findViewById(R.id.product_description) as TextView
            if (TextUtils.isEmpty(description)) {
                descriptionTextView.visibility = View.GONE
            } else {
                descriptionTextView.text = description
                descriptionTextView.visibility = View.VISIBLE
            }

            val purchaseButton = view.findViewById(R.id.purchase_button) as Button
            // A new listener is made on each bind, so a recycled row's button posts the product
            // now shown in it.
            purchaseButton.setOnClickListener(PurchaseClickListener(item))

            val price = item.price
            // The button's label is the price string.
            purchaseButton.text = price
            return view
        }

        /**
         * Inner, as Kotlin allows no nested class inside an inner one; it reads only the product.
         */
        inner class PurchaseClickListener(val product: ProductInfo) : View.OnClickListener {
            override fun onClick(v: View?) {
                EventBus.getDefault().post(PurchaseProductEvent(product))
            }
        }
        /**
         * Add the items to the adapter, removing any product with the same id that was added before.
         */
        override fun addAll(items: Collection<ProductInfo>) {
            // For each incoming product, removes the first current row with an equal id, at most
            // one per product. Example: rows [A, B] with items [B2], where B2 has B's id, gives
            // [A], then [A, B2] after super.addAll.
            items.forEach({
                // the count is read again each time, since a removal shrinks the adapter
                for (index in 0..this@SubscriptionAdapter.count - 1) {
                    val current = this@SubscriptionAdapter.getItem(index)
                    if (current!!.id == it.id) {
                        this@SubscriptionAdapter.remove(current)
                        break
                    }
                }
            })
            // Appended after all removals, in the incoming order.
            super.addAll(items)
        }

    }

    /**
     * Stays null until onCreateView; the observer uses ?. so a change before then does nothing.
     */
    private var adapter: SubscriptionAdapter? = null
    companion object {
       private val TAG = "i"
        /**
         * Exposed so the adapter can tag its log messages.
         */
        val tag: String
            get() = TAG
    }
    
    private var listView : ListView? = null

    /** Refills the rows from the catalogue each time it changes, as the prices arrive after it. */
    private val catalogueObserver = object : DataSetObserver() {
        override fun onChanged() {
            // post runs the refill on the view's UI thread; with no view yet, nothing is queued.
            listView?.post { adapter?.addAll(WhiteLabelManager.get()!!.purchasedProducts) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.subscriptions_list_view, container, false)
        if (view == null) {
            return null
        }

        listView = view.findViewById(R.id.subscriptions_list) as ListView

        // The copy lets the adapter's add and remove calls leave the manager's list untouched.
        val items = ArrayList(WhiteLabelManager.get()!!.purchasedProducts)
        // Requires the fragment to be attached, as the !! throws otherwise.
        val context = activity!!
        adapter = SubscriptionAdapter(context, 0, items)
        listView!!.adapter = adapter
        WhiteLabelManager.get()!!.products.registerObserver(catalogueObserver)
        return view
    }

override fun onDestroyView() {
       // Detaches the adapter before unregistering; the !! needs onCreateView to have set
       // listView.
       listView!!.adapter = null
       WhiteLabelManager.get()!!.products.unregisterObserver(catalogueObserver)
    super.onDestroyView()
}

    }
