package com.alvavex.svenbenny.whitelabelapplication.library

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService

import java.io.File
import java.io.FileFilter

/**
 * This is a [FileFilter] implementation that accepts or rejects issue files.
 *
 */
internal object IssueFileFilter : FileFilter {

    /**
     * File listings never pass null here. A direct null argument throws.
     */
    override fun accept(file: File?): Boolean {
        return MIBDownloadService.isIssueComplete(file!!.absolutePath);
    }
}
