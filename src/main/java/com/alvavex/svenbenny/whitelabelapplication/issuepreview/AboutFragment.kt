/*
 * Builds an about screen showing the app's version code and the app UUID from FulfillmentService,
 * plus a button that opens a licenses dialog. The root view consumes every touch so nothing
 * reaches views behind it. Once the host activity exists, its refresh is switched off.
 */
package com.alvavex.svenbenny.whitelabelapplication.issuepreview

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.adi.communication.R
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.fragment.BaseFragment
import com.alvavex.svenbenny.applib.fragment.LicensesDialogFragment
import com.alvavex.svenbenny.serviceplus.FulfillmentService

class AboutFragment : BaseFragment() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {

    showTitle(R.string.about_title)

    // The container must be non-null here because the !! throws otherwise.
    val view = inflateView(R.layout.about_fragment, container!!, false)

    // Disable touch pass through to the activity view
    view.setOnTouchListener(AboutTouchBlocker)

    (view.findViewById(R.id.license_button) as Button).setOnClickListener {
      // The dialog is shown under the tag "licenseDialogFragment" and needs the fragment to still
      // have a fragment manager when clicked.
      LicensesDialogFragment().show(fragmentManager!!, "licenseDialogFragment")
    }

    var packageInfo: PackageInfo?
    try {
      // Version data is read from the app's own package, and flag 0 asks for no extra package
      // details.
      packageInfo = activity!!.packageManager.getPackageInfo(activity!!.packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
      e.printStackTrace()
      packageInfo = null
    }

    (view.findViewById(R.id.build_no) as TextView).text = "" + resources.getString(R.string.about_build_no_string) +
        " " + packageInfo!!.versionCode

    val fulfillmentService = FulfillmentService.instance
    // If FulfillmentService.instance is null, the safe call leaves appUuid null, and that null is
    // what the device id field receives.
    val appUuid = fulfillmentService?.getAppUuid()

    (view.findViewById(R.id.device_id) as TextView).text = appUuid

    return view
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    // Pull-to-refresh is switched off once the activity exists. The cast requires the host to be a
    // AlvaVexActivity.
    super.onActivityCreated(savedInstanceState)
    (activity as AlvaVexActivity).setRefreshEnabled(false)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  /**
   * Returning true for every MotionEvent marks each touch as consumed, whatever its action.
   */
  private object AboutTouchBlocker : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
      return true
    }
  }
}
