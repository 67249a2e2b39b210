/*
 * Holds one read-only flag, access_revoked, which starts out false.
 */
package com.alvavex.svenbenny.serviceplus.pojos

@Deprecated(message = "Use {@link com.alvavex.fulfillmentkit.model.CheckAccess} instead.")
class CheckAccess {
    val access_revoked: Boolean = false
}
