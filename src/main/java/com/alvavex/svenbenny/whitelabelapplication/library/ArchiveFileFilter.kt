/*
 * Keeps only the files whose absolute path the download service reports as a downloaded issue, so
 * that listing a folder yields only archived issues.
 */
package com.alvavex.svenbenny.whitelabelapplication.library

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService

import java.io.File
import java.io.FileFilter

internal object ArchiveFileFilter : FileFilter {
    override fun accept(pathname: File): Boolean {
        return MIBDownloadService.isIssueDownloaded(pathname.absolutePath)
    }
}
