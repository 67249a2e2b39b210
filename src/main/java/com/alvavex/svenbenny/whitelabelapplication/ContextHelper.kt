/*
 * Walks a context's chain of wrapped base contexts to find the Activity behind it, returning null
 * if none is reached.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

class ContextHelper {
    companion object Companion {

        fun findActivity(context: Context): Activity? {
            var context = context
            // Stops at the first context that is not a wrapper.
            while (context is ContextWrapper) {
                if (context is Activity) {
                    return context
                }
                context = context.getBaseContext()
            }
            return null
        }
    }
}
