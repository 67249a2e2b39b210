/*
 * A product grid adapter narrowed by Category: construction installs a CategoryFilter, and
 * replaceProducts swaps the shown set and refreshes the grid.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context

import com.alvavex.fulfillmentkit.model.Category
import com.alvavex.svenbenny.whitelabelapplication.CategoryFilter
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

import java.util.TreeSet

class CategoryAdapter(context : Context, data: Set<ProductInfo>) : ProductGridAdapter<Category>(context, data) {
    init {
        setFilter(CategoryFilter(this))
    }

    /**
     * Passing null leaves the grid empty; the given products are added into visibleProducts, which
     * keeps the base comparator's order.
     */
    fun replaceProducts(set : TreeSet<ProductInfo> ?) : Unit{
        visibleProducts.clear()
        if (null != set) visibleProducts.addAll(set)
        notifyDataSetChanged()
    }
}
