/*
 * Keeps a sorted set of products, plus a filtered copy for display that is rebuilt by a text
 * search. Writes to the full set go through `lock`. `ProductFilter` matches the search text
 * case-insensitively against title and description, fills `filteredData`, and then notifies
 * registered `DataSetObserver`s. Both sets use the same comparator, so two products count as the
 * same entry when their type and id match, whatever `equals` says.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.database.DataSetObservable
import android.database.DataSetObserver
import android.text.TextUtils
import android.widget.Filter
import android.widget.Filterable
import java.util.Collections
import java.util.TreeSet
import java.util.concurrent.ConcurrentSkipListSet
import java.util.regex.Pattern

class ProductList : Filterable, Iterable<ProductInfo> {
    internal val lock = Any()
    internal val dataSetObservable = DataSetObservable()

    /**
     * Full data; changes here show in `products` only after `applyFilter` runs.
     */
    internal val allProducts: MutableSet<ProductInfo> = ConcurrentSkipListSet(ORDER_COMPARATOR)
    private val filteredData: MutableSet<ProductInfo> = ConcurrentSkipListSet(ORDER_COMPARATOR)
    private val filter = ProductFilter()

    /**
     * Read-only view of the filtered set, so it changes when the filter publishes.
     */
    val products: Set<ProductInfo>
        get() = Collections.unmodifiableSet(filteredData)

    fun registerObserver(observer: DataSetObserver) {
        dataSetObservable.registerObserver(observer)
    }

    fun unregisterObserver(observer: DataSetObserver) {
        dataSetObservable.unregisterObserver(observer)
    }

    fun addAll(products: Collection<ProductInfo>): Boolean {
        synchronized(lock) {
            return allProducts.addAll(products)
        }
    }

    fun remove(p: ProductInfo): Boolean {
        synchronized(lock) {
            return allProducts.remove(p)
        }
    }

    // Adds the product, or replaces the equal one already in the set.
    fun toggle(p: ProductInfo): Boolean {
        synchronized(lock) {
            // `add` fails when a product with the same type and id is already present; removing
            // that one and adding `p` swaps in the new instance. Example: an entry (type 1, id 7)
            // is replaced by a new (1, 7) object, and the call returns true.
            if (this.allProducts.add(p)) {
                return true
            }
            if (this.allProducts.remove(p)) {
                return this.allProducts.add(p)
            }
            return false
        }
    }

    fun applyFilter() {
        // Runs the last search again, which picks up changes to `allProducts`; an empty constraint
        // shows everything.
        filter.filter(filter.lastConstraint)
    }

    override fun iterator(): Iterator<ProductInfo> {
        // Walks the full set in comparator order, not the filtered one.
        return allProducts.iterator()
    }

    fun findProduct(id: Long, type: Int): ProductInfo? {
        // Linear scan; the first match in sort order is returned.
        for (p in allProducts) {
            if (p.id == id && p.type == type) {
                return p
            }
        }
        return null
    }

    fun findByIssueDirectory(issueDirectory: String): ProductInfo? {
        for (p in allProducts) {
            if (issueDirectory == p.issueDirectory) {
                return p
            }
        }
        return null
    }

    override fun getFilter(): Filter {
        return filter
    }

    inner class ProductFilter : Filter() {
        var lastConstraint: CharSequence = ""

        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filterResults = FilterResults()
            // Runs on the filter's worker thread; storing the constraint lets `applyFilter` repeat
            // it.
            this.lastConstraint = constraint
            // An empty constraint leaves the results unset; `publishResults` then copies the full
            // set.
            if (!TextUtils.isEmpty(constraint)) {
                // The constraint is quoted, so characters such as `.` or `*` match literally.
                val pattern = Pattern.compile("(?i:.*${Pattern.quote(constraint.toString())}.*)")
                val filteredProducts = TreeSet<ProductInfo>(ORDER_COMPARATOR)
                for (p in this@ProductList.allProducts) {
                    val m = pattern.matcher(p.title + "\n" + p.description)
                    if (m.find()) {
                        filteredProducts.add(p)
                    }
                }

                filterResults.values = filteredProducts
                filterResults.count = filteredProducts.size
            }
            return filterResults
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // Runs on the UI thread and rebuilds the shown set from scratch before notifying
            // observers.
            filteredData.clear()
            if (TextUtils.isEmpty(constraint)) {
                synchronized(lock) { filteredData.addAll(allProducts) }
            } else if (results.count != -1 && results.values != null) {
                filteredData.addAll(results.values as Collection<ProductInfo>)
            }
            dataSetObservable.notifyChanged()
        }
    }

    // Products of type 1 come first, then ordered by id.
    private object ProductOrderComparator : Comparator<ProductInfo> {
        override fun compare(lhs: ProductInfo, rhs: ProductInfo): Int {
            if (lhs.type != rhs.type) {
                // Example: types 3, 1, 2 sort as 1, 2, 3; within a type, a lower id comes first,
                // and equal type and id compare as 0.
                return if (lhs.type == 1) -1 else if (rhs.type == 1) 1 else lhs.type.compareTo(rhs.type)
            }
            return if (lhs.id < rhs.id) -1 else if (lhs.id == rhs.id) 0 else 1
        }
    }

    companion object {
        private val ORDER_COMPARATOR: Comparator<ProductInfo> = ProductOrderComparator
    }
}
