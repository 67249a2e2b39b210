/*
 * A product grid adapter narrowed by an integer sort mode: construction installs a ProductFilter,
 * and the five mode values 0 to 4 are exposed through public getters while the constants stay
 * private.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context

import com.alvavex.svenbenny.whitelabelapplication.ProductFilter
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

import java.util.TreeSet

class SortModeAdapter(context : Context, data: Set<ProductInfo>) : ProductGridAdapter<Int>(context, data) {
    init {
        setFilter(ProductFilter(this))
    }

    companion object {
        @JvmStatic private val MODE_FIRST = 0
        @JvmStatic private val MODE_SECOND = 1
        @JvmStatic private val MODE_THIRD = 2
        @JvmStatic private val MODE_FOURTH = 3
        @JvmStatic private val MODE_FIFTH = 4

        @JvmStatic  val mode_first : Int
            get() = MODE_FIRST
        @JvmStatic  val mode_second : Int
            get() = MODE_SECOND
        @JvmStatic  val mode_third : Int
            get() = MODE_THIRD
        @JvmStatic  val mode_fourth : Int
            get() = MODE_FOURTH
        @JvmStatic  val mode_fifth : Int
            get() = MODE_FIFTH
    }

    /**
     * Same contract as in CategoryAdapter: null leaves the grid empty; otherwise the given
     * products replace the shown set and the grid refreshes.
     */
    fun replaceProducts(set : TreeSet<ProductInfo> ?) : Unit{
        visibleProducts.clear()
        if (null != set) visibleProducts.addAll(set)
        notifyDataSetChanged()
   }
}
