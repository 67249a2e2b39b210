/*
 * Filters the adapter's full product list by a sort mode and hands the result back to the adapter.
 * performFiltering builds a sorted set of matching products, and publishResults passes that set to
 * replaceProducts.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.widget.Filter.FilterResults
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductGridAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.SortModeAdapter
import lib.widget.filter.TypedFilter
import java.util.TreeSet

class ProductFilter constructor(private val mAdapter: SortModeAdapter): TypedFilter<Int>() {

    override fun performFiltering(constraint: Int?): FilterResults {
        val type = constraint as Int?
        val results = FilterResults()

        // Copying into a TreeSet orders by ProductInfo's natural ordering and drops products that
        // compare equal.
        val products = TreeSet<ProductInfo>(mAdapter.allProducts)

        // With no products, values stays null, so publishResults passes null to replaceProducts.
        if (products.isEmpty()) {
            results.count = 0
            return results
        }

        // Results are ordered by the grid adapter's comparator.
        val filteredData = TreeSet<ProductInfo>(ProductGridAdapter.getComparator())

        for (data in products) {
            if (type != null && type == SortModeAdapter.mode_second) {
                if (data.entitled) {
                    filteredData.add(data)
                }
            } else if (type != null && type == SortModeAdapter.mode_third) {
                if (!data.entitled) {
                    filteredData.add(data)
                }
            } else if (type != null && type == SortModeAdapter.mode_fourth) {
                if (data.state == ProductInfo.STATE_READY) {
                    filteredData.add(data)
                }

            } else if (type != null && type == SortModeAdapter.mode_fifth) {
                // Mode five keeps grid-visible products, but type 1 ones only when not entitled;
                // for example, an entitled type 1 product is dropped.
                if (data.displayInIssuesGrid) {
                    if (data.type == 1) {
                        if (!data.entitled) {
                            filteredData.add(data)
                        }
                    } else {
                        filteredData.add(data)
                    }
                }
            } else {
                // A null or unknown mode keeps every product.
                filteredData.add(data)
            }
        }

        results.count = filteredData.size
        results.values = filteredData
        return results
    }

    override fun publishResults(constraint: Int?, filterResults: FilterResults) {
        val type = constraint as Int?
        mAdapter.replaceProducts(filterResults.values as? TreeSet<ProductInfo>)
    }
}
