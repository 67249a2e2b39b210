/*
 * Shows the licence layout as a dialog with no title bar, styled with LicensesPopup.
 */
package com.alvavex.svenbenny.applib.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alvavex.svenbenny.applib.R

class LicensesDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val style = DialogFragment.STYLE_NO_TITLE
        val theme = R.style.LicensesPopup

        setStyle(style, theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Not attached here, because the dialog adds the view to its own window.
        return inflater.inflate(R.layout.license_dialog_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    companion object {
    }
}
