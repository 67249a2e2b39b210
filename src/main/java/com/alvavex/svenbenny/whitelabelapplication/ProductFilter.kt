package com.alvavex.svenbenny.whitelabelapplication

import android.widget.Filter.FilterResults
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductGridAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.SortModeAdapter
import util.widget.filter.TypedFilter
import java.util.TreeSet

/**
 * Filters the adapter's products by a sort mode passed as an Int constraint.
 */
class ProductFilter constructor(private val mAdapter: SortModeAdapter): TypedFilter() {

    override fun performFiltering(constraint: Any?): FilterResults {
        val type = constraint as Int?
        val results = FilterResults()

        // The copy uses ProductInfo's natural ordering, so items that compare equal collapse into
        // one. The result set uses the grid comparator instead.
        val products = TreeSet<ProductInfo>(mAdapter.products)

        // On empty input values stay null, so publishResults hands null to replaceProducts.
        if (products.isEmpty()) {
            results.count = 0
            return results
        }

        val filteredData = TreeSet<ProductInfo>(ProductGridAdapter.getComparator())

        // Second mode keeps entitled, third unentitled, fourth canceled. Fifth keeps grid
        // products, with type 1 only if unentitled. A null or unknown mode keeps everything.
        for (data in products) {
            if (type != null && type == SortModeAdapter.getModeSecond()) {
                if (data.entitled) {
                    filteredData.add(data)
                }
            } else if (type != null && type == SortModeAdapter.getModeThird()) {
                if (!data.entitled) {
                    filteredData.add(data)
                }
            } else if (type != null && type == SortModeAdapter.getModeFourth()) {
                if (data.state == ProductInfo.STATE_CANCELED) {
                    filteredData.add(data)
                }

            } else if (type != null && type == SortModeAdapter.getModeFifth()) {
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
                filteredData.add(data)
            }
        }

        results.count = filteredData.size
        results.values = filteredData
        return results
    }

    override fun publishResults(constraint: Any?, filterResults: FilterResults) {
        val type = constraint as Int
        mAdapter.replaceProducts(filterResults.values as? TreeSet<ProductInfo>)
    }
}
