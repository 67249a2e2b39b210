package com.alvavex.fulfillmentkit.model

/**
 * The answer of "config/check_access": whether the user's access has been revoked.
 */
class CheckAccess {
    val access_revoked: Boolean = false
}
