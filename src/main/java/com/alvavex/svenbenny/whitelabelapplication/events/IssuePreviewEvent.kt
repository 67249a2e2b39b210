package com.alvavex.svenbenny.whitelabelapplication.events

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

/**
 * Asks the library screens to open the preview of mProduct; mOnlyThisProduct keeps the preview to
 * that one product.
 */
class IssuePreviewEvent {
    var mProduct: ProductInfo? = null
    var mPreviewCount: Int = 0
    var mOnlyThisProduct: Boolean = false
}
