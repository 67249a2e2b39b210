/*
 * Keeps the Context from which LoginWebDialog picks the server host.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context

internal class ContextHolder
{
    val context: Context

    constructor(context: Context)
    {
        this.context = context
    }
}
