/*
 * Base for grid fragments filtered by an Int sort mode. It supplies a SortModeAdapter over the
 * shared products, while subclasses provide the title and the mode.
 */
package com.alvavex.svenbenny.whitelabelapplication.archive

import com.alvavex.svenbenny.whitelabelapplication.ProductList
import java.util.HashMap

internal abstract class TitledGridFragment : BaseIssueGridFragment<Int>() {
    private var viewCache: HashMap<Any, Any>? = null

    /**
     * Called from the base onCreate, which needs the fragment attached to provide context.
     */
    override fun createAdapter(products: ProductList): com.alvavex.svenbenny.whitelabelapplication.adapters.ProductGridAdapter<Int> {
        return com.alvavex.svenbenny.whitelabelapplication.adapters.SortModeAdapter(context!!, products.products)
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
}
