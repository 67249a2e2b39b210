/*
 * Shows a help issue shipped as an archive in the assets "demo" folder. On first use it picks the
 * asset that ScreenSizeComparator ranks first, copies it into the files directory on a background
 * task, and enqueues it with a Decompressor that posts DecompressProgressEvent through EventBus.
 * Those events drive a progress bar until unpacking ends, then issue.xml is parsed and the issue
 * view is added. The fragment is registered with EventBus from onCreate to onDestroy, and
 * demoCopyStarted keeps onCreate and onCreateView from starting the copy twice.
 */
package com.alvavex.svenbenny.whitelabelapplication.issuepreview

import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.adi.communication.R
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.fragment.BaseFragment
import com.alvavex.svenbenny.applib.screens.ScreenSizeComparator
import com.alvavex.svenbenny.mibkit.IssueViewFactory
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.parser.IssueParser
import com.alvavex.svenbenny.mibkit.utils.Decompressor
import com.alvavex.svenbenny.mibkit.utils.Logger
import de.greenrobot.event.EventBus
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Arrays
import java.util.Collections
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import org.xml.sax.SAXException

class HelpFragment : BaseFragment() {

  /**
   * This is created in onCreate, read by the background copy task, and cancelled in onDestroy
   * while busy.
   */
  private var mibManager: Decompressor? = null

  /**
   * The flag is set on the first copy and never cleared, so each fragment instance copies at most
   * once.
   */
  private var demoCopyStarted = false

  /**
   * EventBus dispatches by class, so this distinct type is what onEventMainThread subscribes to,
   * and it is passed to the Decompressor through setEventClass.
   */
  class DecompressProgressEvent : DecompressEvent()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    /**
     * Registering before any copy or decompression starts means no progress event can arrive
     * unregistered.
     */
    EventBus.getDefault().register(this)

    this.mibManager = Decompressor(activity!!.applicationContext)
    this.mibManager!!.setEventClass(DecompressProgressEvent::class.java)

    /**
     * An existing unpacked directory means earlier work finished, so only a missing one starts the
     * copy.
     */
    val helpMib = File(getDemoMibPath(activity))
    if (!helpMib.exists()) {
      copyDemoMib()
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {

    showTitle(R.string.help_title)
    val view = inflater.inflate(R.layout.help_fragment, container, false) as ViewGroup

    // There are three cases. If nothing is unpacked yet, the bar shows indeterminate progress and
    // the copy is requested, which does nothing if it already started. If the decompressor is shut
    // down, error text is shown. If it is idle and the fragment is attached, the issue is shown.
    // While it is busy, progress events take over.
    val helpMib = File(getDemoMibPath(activity))
    if (!helpMib.exists()) {
      val progressBar = view.findViewById(R.id.progress_bar) as ProgressBar
      progressBar.isIndeterminate = true
      val progressTextView = view.findViewById(R.id.progress_text) as TextView
      progressTextView.setText(R.string.loading_help_mib)

      copyDemoMib()
    } else if (this.mibManager!!.isShutdown) {
      val progressTextView = view.findViewById(R.id.progress_text) as TextView
      progressTextView.setText(R.string.decompress_error_notification_message)
    } else if (!this.mibManager!!.isBusy && !isDetached && !isRemoving) {
      showIssue(view)
    }

    return view
  }


  override fun onDestroy() {
    super.onDestroy()

    EventBus.getDefault().unregister(this)

    val dManager = this.mibManager
    if (dManager != null && dManager.isBusy) {
      dManager.cancelAll()
    }
  }

  /**
   * For a files dir "/f" and asset "demo/help.abc", the path becomes "/f/demo/help.abc", then
   * "/f/demo/help" once the last four characters are dropped.
   */
  fun getDemoMibPath(context: Context?): String {

    val assetPath = this.findDemoAsset(context)
    val path = context!!.filesDir.toString() + File.separator + assetPath
    // Drop the four-character archive extension
    val noExtension = path.substring(0, path.length - 4)
    return File(noExtension).absolutePath

  }


  /**
   * Returns null when the fragment is not attached, since sorting needs its resources. Otherwise
   * it returns "demo/" plus the file name that sorts first.
   */
  fun findDemoAsset(context: Context?): String? {
    var files: Array<String>

    try {
      files = context!!.assets.list("demo")
    } catch (e: IOException) {
      e.printStackTrace()
      files = arrayOf()

    }

    // Wrapping a copy of the array gives a list that Collections.sort may reorder.
    val filenames = Arrays.asList(*Arrays.copyOf(files, files.size))

    if (!isAdded || isDetached || isRemoving) {
      return null
    }

    Collections.sort(filenames, ScreenSizeComparator(resources))
    return "demo/" + filenames[0]

  }

  private fun copyDemoMib() {
    if (demoCopyStarted) {
      return
    }
    demoCopyStarted = true
    // Copying and enqueuing run off the main thread.
    object : AsyncTask<Void, Void, Void>() {
      override fun doInBackground(vararg params: Void?): Void? {

        // The fragment may lose its activity or be removed before the task runs, so this check
        // aborts quietly.
        val activity = activity ?: return null

        val context = activity.applicationContext
        if (context == null || isDetached || isRemoving) {
          return null
        }

        try {
          // The asset is copied to the same relative path under the files dir, and that copy is
          // the source enqueued for unpacking into getDemoMibPath.
          copyAsset(context.applicationContext, findDemoAsset(context))
          if (isCancelled) {
            return null
          }

          val dManager = mibManager
          // Nothing is enqueued once the decompressor is shut down, and onCreateView then shows
          // the error text.
          if (dManager != null && !dManager.isShutdown) {
            dManager.enqueue(context.filesDir.toString() + File.separator +
                findDemoAsset(context), getDemoMibPath(context),
                false, true)
          }
        } catch (e: IOException) {
          Logger.error("HelpFragment", "Unable to copy mib from assets", e)
        }

        return null
      }

    }.execute()
  }

  /**
   * The EventBus method name makes delivery happen on the main thread. A failed finish shows an
   * error and returns, and a successful finish shows the issue and still updates the bar. Start
   * events return before the bar is touched.
   */
  fun onEventMainThread(event: DecompressProgressEvent) {

    val rootView = view as ViewGroup?
    if (rootView == null) {
      return
    }
    val progressBar = rootView.findViewById(R.id.progress_bar) as ProgressBar
    val progressTextView = rootView.findViewById(R.id.progress_text) as TextView

    if (event.isDone) {

      if (!event.result) {
        progressTextView.setText(R.string.decompress_error_notification_message)
        return
      }

      showIssue(rootView)

    }

    if (event.isStarted) {
      return
    }

    progressBar.isIndeterminate = false
    progressBar.max = event.mNumOfEntries
    progressBar.progress = event.mProgress

    // For mProgress 30 and mNumOfEntries 120, 3000 divided by 120.0 gives 25, so the text is the
    // title followed by " 25 %".
    val status = this.getString(R.string.decompressProgressBarTitle) +
        String.format(" %d", (event.mProgress * 100 / (1.0f * event.mNumOfEntries)).toInt()) +
        " %"

    progressTextView.text = status

  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    (activity as AlvaVexActivity).setRefreshEnabled(false)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  /**
   * Without issue.xml this returns silently and leaves the progress UI in place. A SAXException or
   * NullPointerException during parsing shows the error text instead. On success the progress
   * container is hidden and the issue view is appended.
   */
  private fun showIssue(layout: ViewGroup) {
    val helpMibPath = getDemoMibPath(activity)
    if (!File(helpMibPath + File.separator + "issue.xml").exists()) {
      return
    }

    var issue: MIBIssue? = null
    try {
      issue = IssueParser.parseIssue(helpMibPath, resources)
    } catch (e: SAXException) {
      e.printStackTrace()
      issue = null
    } catch (e: NullPointerException) {
      Logger.error("HelpFragment", "Unable to display help mib", e)
      issue = null
    }

    if (issue == null) {
      val progressTextView = layout.findViewById(R.id.progress_text) as TextView
      progressTextView.setText(R.string.decompress_error_notification_message)
      return
    }

    val progressContainer = layout.findViewById<View>(R.id.progress_container)
    progressContainer.visibility = View.GONE

    val issueView = IssueViewFactory().createIssueView(this, null, 0, issue)
    layout.addView(issueView)
  }

  companion object {

    /**
     * The asset is copied to the same relative path under filesDir, with parent directories
     * created first, and IOExceptions propagate to the caller. On KitKat and later both streams
     * close quietly, while on older versions close errors propagate.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copyAsset(context: Context, filename: String?) {
      var output: FileOutputStream? = null
      var input: InputStream? = null
      try {
        val assetManager = context.assets

        input = assetManager.open(filename)
        val outFile = File(context.filesDir, filename!!)
        FileUtils.forceMkdir(outFile.parentFile)

        output = FileOutputStream(outFile)
        IOUtils.copy(input!!, output)
      } finally {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          IOUtils.closeQuietly(input)
          IOUtils.closeQuietly(output)
        } else {
          if (input != null) {
            input.close()
          }
          if (output != null) {
            output.close()
          }
        }
      }
    }
  }
}
