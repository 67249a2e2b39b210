package com.alvavex.svenbenny.applib.content

/**
 * Where the reader keeps what was read last: IssueFragment's and ZipReaderFragment's preferences,
 * whose "issue" key holds the folder of the issue or HTML content.
 */
object ReadingPreferences {
    const val PREFS_NAME = "com.alvavex.svenbenny.mibkit.ContentFragment"

    @JvmStatic
    fun prefsName(): String = PREFS_NAME

    @JvmStatic
    fun xmlPathKey(): String = "issue"
}
