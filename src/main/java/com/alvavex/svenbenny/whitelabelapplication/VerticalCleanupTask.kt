/*
 * Works through the app's downloaded issues on a background thread and deletes the `.downloaded`
 * marker file in each vertical's folder. Only folders that hold an `issue.xml` count as issues,
 * and only subfolders of each issue's `verticals` folder are visited.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.os.AsyncTask
import java.io.File
import java.io.FileFilter
import java.io.IOException
import org.apache.commons.io.FileUtils

class VerticalCleanupTask(private val libraryPath: String) : AsyncTask<Void, Void, Any>() {

    override fun doInBackground(vararg params: Void): Any? {
        val library = File(libraryPath)
        // A missing path or a plain file means nothing to scan, and the task ends with no error.
        val issueDirectories = if (library.exists() && library.isDirectory)
            library.listFiles(IssueDirectoryFilter)
        else
            null

        if (issueDirectories != null) {
            for (issueDirectory in issueDirectories) {
                deleteDownloadedMarkers(issueDirectory)
            }
        }

        return null
    }

    private fun deleteDownloadedMarkers(issueDirectory: File) {
        val verticalsDirectory = File(issueDirectory, "verticals")
        // `listFiles` gives null when `verticals` is missing, which skips that issue.
        val verticals = verticalsDirectory.listFiles(DirectoryFilter)

        if (verticals != null) {
            for (verticalDirectory in verticals) {
                try {
                    val downloadedMarker = File(verticalDirectory, ".downloaded")

                    // `forceDelete` throws when the marker does not exist; catching it lets the
                    // remaining verticals still be processed.
                    FileUtils.forceDelete(downloadedMarker)
                } catch (ignored: IOException) {
                }

            }
        }
    }

    private object DirectoryFilter : FileFilter {
        override fun accept(file: File): Boolean {
            return file.isDirectory
        }
    }

    private object IssueDirectoryFilter : FileFilter {
        override fun accept(file: File): Boolean {
            if (file.exists()) {
                if (file.isDirectory) {
                    // A folder without this metadata file is not treated as an issue and is left
                    // alone.
                    val metaFile = File(file.path + File.separator + "issue.xml")

                    return metaFile.exists()
                }
            }

            return false
        }
    }
}
