package com.alvavex.svenbenny.billing

import com.alvavex.svenbenny.billing.core.Product2

/** The product of the billing layer under the name the purchase code gives it. */
typealias BillingProduct = Product2
