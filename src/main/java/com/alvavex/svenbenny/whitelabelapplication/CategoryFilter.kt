/*
 * Narrows the adapter's products to those whose id is listed in a chosen category's issue_ids,
 * then hands the sorted result back to the adapter. performFiltering builds the set from a copy of
 * mAdapter.allProducts, and publishResults passes it to replaceProducts.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.widget.Filter
import com.alvavex.fulfillmentkit.model.Category
import com.alvavex.svenbenny.whitelabelapplication.adapters.CategoryAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductGridAdapter
import lib.widget.filter.TypedFilter
import java.util.TreeSet

class CategoryFilter(private val mAdapter: CategoryAdapter) : TypedFilter<Category>() {
    override fun performFiltering(constraint: Category?): Filter.FilterResults {
        val category = constraint
        val results = Filter.FilterResults()

        // Filtering runs over this copy, so the adapter's own collection is only read while the
        // snapshot is taken.
        val localProducts = TreeSet(mAdapter.allProducts)

        // With no products or no category, count is 0 and values stays null, so publishResults
        // passes null to replaceProducts.
        if (localProducts.isEmpty() || category == null) {
            results.count = 0
        } else {
            // Keep only the products listed in the selected category
            val filteredSet = TreeSet(ProductGridAdapter.getComparator())
            for (product in localProducts) {
                if (category.issue_ids!!.contains(product.id)) {
                    filteredSet.add(product)
                }
            }
            results.count = filteredSet.size
            results.values = filteredSet
        }
        return results
    }

    override fun publishResults(constraint: Category, filterResults: Filter.FilterResults) {
        mAdapter.replaceProducts(filterResults.values as? TreeSet<ProductInfo>)
    }
}
