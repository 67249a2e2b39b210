package com.alvavex.svenbenny.applib

/**
 * Settings of the running app shared by the screens and the catalogue.
 */
object AppSettings {
    /** True while purchases are being restored from the store. */
    @JvmStatic
    var isRestoringPurchases: Boolean = false
}
