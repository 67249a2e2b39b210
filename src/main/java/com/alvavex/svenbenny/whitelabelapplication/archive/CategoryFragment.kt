/*
 * A grid fragment whose filter is a single Category, shown through a CategoryAdapter over the
 * shared product list. The category is saved into the instance state as Gson JSON and restored in
 * onCreate, after the base class has built the adapter; the base onResume then passes it to the
 * adapter.
 */
package com.alvavex.svenbenny.whitelabelapplication.archive

import android.annotation.SuppressLint
import android.os.Bundle
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.alvavex.fulfillmentkit.model.Category
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.whitelabelapplication.ProductList
import com.alvavex.svenbenny.whitelabelapplication.adapters.CategoryAdapter
import java.util.HashMap

@SuppressLint("ValidFragment")
internal class CategoryFragment() : BaseIssueGridFragment<Category?>() {
    private var productAdapter: CategoryAdapter? = null
    private var products: ProductList? = null
    private var viewCache: HashMap<Any, Any>? = null

    var category: Category? = null;

    constructor(category: Category): this() {
        this.title = category.name
        this.category = category
    }

    /**
     * Invoked from the base onCreate, so the fragment must already be attached for context. The
     * ProductList is also stored in products.
     */
    override fun createAdapter(products: ProductList): com.alvavex.svenbenny.whitelabelapplication.adapters.ProductGridAdapter<Category?> {
        this.products = products
        productAdapter = CategoryAdapter(context!!, this.products!!.products)
        return productAdapter!! as com.alvavex.svenbenny.whitelabelapplication.adapters.ProductGridAdapter<Category?>
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needed because a recreated fragment comes back through the no-argument constructor,
        // which leaves category null.
        if (savedInstanceState != null && savedInstanceState.containsKey(CATEGORY_KEY)) {
            category = gson.fromJson<Category>(savedInstanceState.getString(CATEGORY_KEY), Category::class.java)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null category is written as JSON null, which fromJson reads back as null.
        outState.putString(CATEGORY_KEY, gson.toJson(category))
    }

    override fun setScrolledToTop(scrolledToTop: Boolean) {
        (activity as AlvaVexActivity).setRefreshEnabled(scrolledToTop)
    }

    override fun getFilter() : Category? {
        return category
    }

    override fun clearCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    companion object {
        private val gson: Gson = GsonBuilder().create()
        private val CATEGORY_KEY = "category"
    }
}
