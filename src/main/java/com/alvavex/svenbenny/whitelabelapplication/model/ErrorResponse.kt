/*
 * Gson fills the message and a nested issue object; issueId reports -1 when no issue was present,
 * and issueTitle reports null.
 */
package com.alvavex.svenbenny.whitelabelapplication.model

import com.google.gson.annotations.SerializedName

/**
 * This class represents an error response, read from JSON by Gson.
 */
internal class ErrorResponse {
    @SerializedName("message")
    var message: String? = null

    @SerializedName("issue")
    private var issue: IssueInfo? = null

    /**
     * -1 separates a missing issue from one whose id stayed at its default of 0.
     */
    val issueId: Long
        get() = issue?.issueId ?: -1

    val issueTitle: String?
        get() = issue?.title

    private class IssueInfo {
        @SerializedName("id")
        var issueId: Long = 0

        @SerializedName("title")
        var title: String? = null
    }
}
