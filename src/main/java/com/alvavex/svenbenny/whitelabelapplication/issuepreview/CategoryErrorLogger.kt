/*
 * Logs a category-loading failure under IssuePreviewFragment.TAG; a null error throws at the
 * non-null assertion.
 */
package com.alvavex.svenbenny.whitelabelapplication.issuepreview

import com.alvavex.svenbenny.mibkit.utils.Logger

import rx.functions.Action1

internal object CategoryErrorLogger : Action1<Throwable> {
    override fun call(error: Throwable?) {
        Logger.error(IssuePreviewFragment.TAG, "Unable to get categories", error!!)
    }
}
