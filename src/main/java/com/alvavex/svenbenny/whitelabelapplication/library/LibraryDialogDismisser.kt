/*
 * Walks a fragment manager and every nested child manager depth-first, dismissing each
 * LibraryFolderFragment it finds; a null manager or a null fragment list ends that branch.
 */
package com.alvavex.svenbenny.whitelabelapplication.library

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

class LibraryDialogDismisser {

    companion object {

        fun dismissLibraryFolders(fragmentManager: FragmentManager?) {
            if (fragmentManager != null) {
                val fragmentInList: List<Fragment> = fragmentManager.fragments ?: return
                for (fragmentItem in fragmentInList) {
                    if (fragmentItem is LibraryFolderFragment) {
                        fragmentItem.dismissAllowingStateLoss()
                    }
                    // Recurses even after dismissing a fragment, so folder dialogs nested inside
                    // another folder dialog are dismissed too.
                    dismissLibraryFolders(fragmentItem.childFragmentManager)
                }
            }
        }

    }
}
