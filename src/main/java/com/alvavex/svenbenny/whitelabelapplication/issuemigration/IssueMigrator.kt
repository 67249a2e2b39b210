/*
 * Migrates issues recorded in a legacy SQLite database into the app's issue directory by
 * downloading their content again from the fulfillment service. migrateIssues checks that the
 * database exists, that the app config is loaded and that the database lists at least one issue,
 * then asks the user to confirm. Confirming starts IssueDownloadTask with the shared progress
 * dialog, and cancelling calls abortMigration. The task verifies each issue's guid against a
 * freshly downloaded issue.xml, moves verified issue directories into issueDir and marks them
 * ready in shared preferences. When the task finishes it shows a summary and then always calls
 * abortMigration, which deletes the legacy database and the MIBs directory and aborts the login.
 */
package com.alvavex.svenbenny.whitelabelapplication.issuemigration

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import com.adi.communication.R
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.scheduling.LoginHelper
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductGridAdapter
import remote.zip.download.Downloader as ContentDownloader
import de.greenrobot.event.EventBus
import org.apache.commons.io.FileUtils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.util.HashMap

/**
 * The context is cast to Activity in migrateIssues and abortMigration, so it must be one. issueDir
 * is joined directly with a slug, so any separator between them has to be part of issueDir.
 */
class IssueMigrator(private val context: Context, private val issueDir: String) {

    /**
     * Created once and reused: the confirm handler resets and shows it, and the task sets its
     * maximum once per issue.
     */
    private val progressDialog: ProgressDialog = ProgressDialog(context)
    private val serviceUrl: String
    private val issuesPath: String

    /**
     * Keyed by the legacy integer slug, holding the (issueGUID, title) pair from each database
     * row; it stays null until migrateIssues loads it.
     */
    private var issueMap: MutableMap<Int, Pair<String, String>>? = null

    init {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog.isIndeterminate = false
        progressDialog.setMessage(context.resources.getString(R.string.migrate_progress_msg))
        progressDialog.setCancelable(false)

        serviceUrl = context.resources.getString(R.string.service_plus_url)

        // Legacy issue content sits here in hidden directories named "." plus the issue guid;
        // abortMigration deletes this whole tree.
        issuesPath = context.getExternalFilesDir(null)!!.toString() + File.separator + "MIBs"
    }

    fun migrateIssues() {

        // check for readerDB, if not found: no migration necessary
        if (!context.getDatabasePath("elMorro.sqlite").exists()) {
            Log.i(TAG, "No conversion necessary")
            return
        }

        // check if app config is loaded
        val fulfillmentService = FulfillmentService.instance!!
        // Returning here keeps the legacy database, so a later call can retry once the config has
        // loaded.
        if (!fulfillmentService.appConfigLoaded) {
            Log.i(TAG, "Do not migrate before getting appconfig.")
            return
        }

        // list of issues in readerDB
        this.issueMap = loadIssueMap()

        // no issues found to migrate: delete database and don't show GUI stuff
        if (issueMap == null || issueMap!!.size == 0) {
            // loadIssueMap returns null both for an empty table and for an SQLException, so either
            // case deletes the database and later calls stop at the first check.
            deleteLegacyDatabase()
            return
        }

        // start the login process
        LoginHelper.startLogin(context as Activity)
        // This login-required dialog is shown only from the confirm handler; its OK button
        // switches to the account fragment through the EventBus.
        val builder = AlertDialog.Builder(context)
        builder.setMessage("You need to log in before attempting to migrate issues.")
        builder.setTitle("Error, login required.")
        builder.setNeutralButton(android.R.string.ok) { dialog, which ->
            dialog.dismiss()

            EventBus.getDefault().post(SwitchFragmentEvent(context.resources.getString(R.string.myaccount_title)))
        }

        // we found issues to migrate, notify user and display progress
        val builder2 = AlertDialog.Builder(context)
        // The message is formatted with the issue count, so a map of 3 entries fills 3 into
        // migrate_msg.
        val alertString = String.format(context.resources.getString(R.string.migrate_msg), issueMap!!.size)
        builder2.setMessage(alertString)
        builder2.setTitle(R.string.migrate_title)
        builder2.setPositiveButton(android.R.string.ok) { dialog, which ->
            if (WhiteLabelActivity.subscriptionEnabled && FulfillmentService.instance!!.sessionToken == null) {
                builder.setCancelable(false).create().show()
                dialog.dismiss()
                return@setPositiveButton
            }

            dialog.dismiss()

            progressDialog.progress = 0
            // A maximum of 0 holds only until the first onProgressUpdate sets it to that issue's
            // element count.
            progressDialog.max = 0
            progressDialog.show()
            IssueDownloadTask(context, progressDialog, issueMap!!).execute()
        }

        // Declining deletes the legacy database and files, so the migration is not offered again.
        builder2.setNegativeButton(android.R.string.cancel) { dialog, which ->
            abortMigration()
            dialog.dismiss()
        }
        builder2.setCancelable(false).create().show()

    }

    /**
     * The lint suppression covers the HashMap keyed by Int.
     */
    @SuppressLint("UseSparseArrays")
    private fun loadIssueMap(): MutableMap<Int, Pair<String, String>>? {

        var issueMap: HashMap<Int, Pair<String, String>>? = null
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        try {
            // The database is opened read-only; an SQLException from the open or the query leaves
            // issueMap null.
            db = SQLiteDatabase.openDatabase(context.getDatabasePath("elMorro.sqlite").toString(), null, SQLiteDatabase.OPEN_READONLY)
            cursor = db.rawQuery("select * from issue", null)

            var loadedMap: HashMap<Int, Pair<String, String>>? = null
            // With no rows, moveToFirst is false and loadedMap stays null, which callers treat the
            // same as a failed read.
            if (cursor.moveToFirst()) {
                loadedMap = HashMap()
                while (!cursor.isAfterLast) {
                    val foo = cursor.getString(cursor.getColumnIndex("slug"))
                    val guid = cursor.getString(cursor.getColumnIndex("issueGUID"))
                    val name = cursor.getString(cursor.getColumnIndex("title"))
                    // Rows without a slug are skipped. The slug is parsed as an integer key, so a
                    // later row with the same slug overwrites an earlier one.
                    if (foo != null) {
                        val foobar = Integer.valueOf(foo)
                        val e = Pair(guid, name)
                        loadedMap[foobar] = e
                    }
                    cursor.moveToNext()
                }
            }
            issueMap = loadedMap
        } catch (e: SQLException) {
            Log.e(TAG, "No migration possible")
        } finally {
            // Runs on both success and failure, so the cursor and database are always closed.
            cursor?.close()
            db?.close()
        }

        return issueMap
    }

    private fun deleteLegacyDatabase(): Boolean {
        // Returns false when the file is missing or could not be deleted.
        return context.getDatabasePath("elMorro.sqlite").delete()
    }

    private fun abortMigration() {
        if (deleteLegacyDatabase()) {
            Log.i(TAG, "database deleted")
        }
        // Removes every legacy issue directory still under MIBs, including those that were skipped
        // or failed.
        FileUtils.deleteDirectory(File(issuesPath))
        LoginHelper.abortLogin(context as Activity)
    }

    /**
     * Downloads the content of each legacy issue and moves verified issues into the issue directory.
     */
    inner class IssueDownloadTask(context: Context, dialog: ProgressDialog, private val issueMap: MutableMap<Int, Pair<String, String>>) : AsyncTask<Any, String, Void>() {

        private val contextRef: WeakReference<Context>
        private val dialogRef: WeakReference<ProgressDialog>
        /**
         * Titles of issues that failed guid verification or an XML download, listed in the summary
         * dialog.
         */
        private val failedIssues = mutableListOf<String?>()
        private val authToken: String

        init {
            this.contextRef = WeakReference(context)
            this.dialogRef = WeakReference(dialog)

            // The user agent is passed to the downloader as its auth token.
            authToken = FulfillmentService.instance!!.userAgent!!
        }

        override fun doInBackground(vararg params: Any): Void? {
            return downloadIssues(*params)
        }

        private fun downloadIssues(vararg params: Any): Void? {

            val entrySet = issueMap.entries
            // The session token is read once and used in every issue URL.
            val sessionToken = FulfillmentService.instance!!.sessionToken

            for ((key, value) in entrySet) {

                val slug = key.toString()
                val guid = value.first as String
                val name = value.second as String
                Log.d(TAG, "Entry contains key: $key and value: $guid")

                // Issues without a local legacy directory are skipped and are not reported as
                // failed.
                val file = File(issuesPath + File.separator + "." + guid)
                if (!file.exists()) continue

                // For slug 42 and session token t, this builds serviceUrl +
                // "v5/issues/42/content?session_token=t"; without a token the query string is left
                // out.
                val urlStr = serviceUrl + "v5/issues/" + slug + "/content" + if (sessionToken != null) "?session_token=${sessionToken}" else ""
                val url: URL
                try {
                    url = URL(urlStr)
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                    continue
                }

                val downloadClient = ContentDownloader(url, authToken)
                // If no directory listing comes back, the issue is skipped without being recorded
                // as failed.
                val elements = downloadClient.readDirectory() ?: continue

                val dialog = dialogRef.get()
                // Sends the title and the element count; onProgressUpdate sets the bar's maximum
                // to that count and resets progress to 0.
                publishProgress("Migrating issue $name", elements.size.toString())

                /* first, download issue.xml so we can verify the guid against our list */
                var localIssueguid = false
                // The first element whose name contains issue.xml is downloaded into the legacy
                // directory before anything else, so the issue can be verified.
                val issueXmlElement = elements.firstOrNull { it.name.contains("issue.xml") }
                if (issueXmlElement != null) {
                    try {
                        downloadClient.download(issueXmlElement, file.absolutePath)
                    } catch (e: IOException) {
                        Logger.error(TAG, "error downloading: " + issueXmlElement.name, e)
                    } catch (e: InterruptedException) {
                        Logger.error(TAG, "download was canceled", e)
                    }

                    // Removing it keeps the loop below from downloading it again, and the
                    // increment still counts it toward the maximum, which was set from the full
                    // element count.
                    elements.remove(issueXmlElement)
                    dialog?.incrementProgressBy(1)

                    val issueXmlFile = File(file.absolutePath + File.separator + "issue.xml")
                    if (issueXmlFile.exists()) {
                        val remoteIssueGuid = parseIssueGuid(issueXmlFile)
                        // The guid parsed from the downloaded file must equal the database guid. A
                        // missing issue-guid tag, a missing issue.xml element or a failed download
                        // leaves localIssueguid false, and the issue is recorded as failed.
                        localIssueguid = TextUtils.equals(remoteIssueGuid, guid)
                        Logger.debug(TAG, "local issueGUID: $guid remote issueGUID: $remoteIssueGuid")
                    }
                }

                /* iterate over remaining elements and download the xml ones; a failed download fails the issue */
                when (localIssueguid) {
                    true -> {
                        for (element in elements) {
                            // Only elements whose names contain .xml are downloaded, but every
                            // element advances the progress bar by one.
                            if (element.name.contains(".xml")) {
                                try {
                                    downloadClient.download(element, file.absolutePath)
                                } catch (e: IOException) {
                                    Log.e(TAG, "error downloading: " + element.name)
                                    localIssueguid = false
                                    // The first failed download stops this issue and marks it as
                                    // failed.
                                    break
                                } catch (e: InterruptedException) {
                                    Logger.error(TAG, "download was canceled", e)
                                    localIssueguid = false
                                    break
                                }

                            }
                            dialog?.incrementProgressBy(1)
                        }
                    }
                    false -> {}
                }

                if (localIssueguid) {
                    // For slug 42, the verified directory is renamed to issueDir + "42" and the
                    // view state stored under key "42" becomes STATE_READY.
                    file.renameTo(File(issueDir + slug))
                    val prefs = contextRef.get()!!.getSharedPreferences(ProductGridAdapter.getViewStatesKey(), Context.MODE_PRIVATE)
                    prefs.edit().putInt(slug, ProductInfo.STATE_READY).apply()
                } else {
                    failedIssues.add(name)
                }
            }

            return null
        }

        /**
         * Walks the whole document and keeps the text of the last issue-guid start tag, matched
         * case-insensitively. On a parse or IO error it returns whatever was found before the
         * error, or null.
         */
        private fun parseIssueGuid(xmlFile: File): String? {
            var inputStream: FileInputStream? = null
            var guid: String? = null
            try {
                inputStream = FileInputStream(xmlFile)
                val pullParser = XmlPullParserFactory.newInstance().newPullParser()
                pullParser.setInput(inputStream, null)
                var eventType = pullParser.eventType
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG && pullParser.name.equals("issue-guid", ignoreCase = true)) {
                        guid = pullParser.nextText()
                    }
                    eventType = pullParser.next()
                }
            } catch (e: XmlPullParserException) {
                Logger.error(TAG, "error parsing issue.xml", e)
            } catch (e: IOException) {
                Logger.error(TAG, "error parsing issue.xml", e)
            } finally {
                try {
                    inputStream?.close()
                } catch (e: IOException) {
                }

            }

            return guid
        }

        override fun onProgressUpdate(vararg values: String) {
            val progressMessage = values

            // values[0] is the progress message and values[1] is the element count as a string, as
            // sent by publishProgress in downloadIssues.
            val message = progressMessage[0]
            val progressMax = progressMessage[1]

            val dialog = dialogRef.get()
            dialog!!.setMessage(message)
            dialog.max = Integer.parseInt(progressMax)
            dialog.progress = 0
        }

        override fun onPostExecute(result: Void?) {

            val dialog = dialogRef.get()
            val context = contextRef.get()

            // The summary is shown only while the dialog is still showing and the context is still
            // reachable; abortMigration runs in every case.
            if (dialog != null && dialog.isShowing && context != null) {
                dialog.dismiss()

                val msg = StringBuilder()
                if (!this.failedIssues.isEmpty()) {
                    msg.append(context.resources.getString(R.string.migration_done_failed_prefix))
                    for (failedIssue in this.failedIssues) {
                        // Each failed title is put in quotes on its own line, between the prefix
                        // and suffix strings.
                        msg.append('"').append(failedIssue).append('"').append('\n')
                    }
                    msg.append(context.resources.getString(R.string.migration_done_failed_suffix))
                } else {
                    msg.append(context.resources.getString(R.string.migration_done_title))
                }

                /* show migration finished dialog */
                val alertDialogBuilder = AlertDialog.Builder(context)
                alertDialogBuilder.setMessage(msg.toString())
                alertDialogBuilder.setTitle(context.resources.getString(R.string.migration_done_title))
                alertDialogBuilder.setCancelable(false)
                alertDialogBuilder.setPositiveButton(android.R.string.ok, DismissOnClick)
                alertDialogBuilder.show()
            }
            // This cleanup runs after every finished task, so the database and the MIBs tree are
            // removed whether or not issues failed.
            abortMigration()
        }
    }

    /**
     * A stateless listener shared by summary dialogs; an IllegalArgumentException from dismiss is
     * logged instead of being thrown.
     */
    private object DismissOnClick : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            try {
                dialog.dismiss()
            } catch (e: IllegalArgumentException) {
                Logger.error(TAG, "Unable to dismiss dialog", e)
            }
        }
    }

    companion object {
        private val TAG = IssueMigrator::class.java.simpleName
    }
}
