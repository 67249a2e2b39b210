package com.alvavex.svenbenny.whitelabelapplication.events

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

/**
 * Asks the catalogue to buy mProduct from the store.
 */
class PurchaseProductEvent(var mProduct: ProductInfo?)
