package com.alvavex.svenbenny.serviceplus

import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.serviceplus.pojos.CheckAccess
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription

/**
 * Holds no state; the nested interfaces are used on their own without an instance.
 */
@Deprecated("")
class ServicePlusCallbacks {
    /**
     * Has no failure method: a failed load is reported as null.
     */
    @Deprecated("")
    /**
     * Callback on retrieving library
     */
    interface LibraryCallback {


        /**
         * When the library is successfully loaded
         *
         * @param library - the entire library
         */
        fun onLibraryLoaded(library: Library?)
    }

    @Deprecated("")
    /**
     * Callback for the app config
     */
    interface AppConfigCallback {
        /**
         * When the app config is successfully loaded
         *
         */
        fun onAppConfigLoaded(appConfig: AppConfig?)
    }

    @Deprecated("")
    /**
     * Check for user access
     */
    interface CheckAccessCallback {
        /**
         * When user access has been checked
         *
         */
        fun onCheckAccessLoaded(checkAccess: CheckAccess?)
    }

    @Deprecated("")
    /**
     * Callback for the list of folders.
     */
    interface FoldersCallback {
        /**
         * When the folders are successfully loaded.
         *
         * @param folders - the list of folders
         */
        fun onFoldersLoaded(folders: Folders?)
    }

    /**
     * On success the list passed is non-null.
     */
    @Deprecated("")
    /**
     * Callback for List of Issues
     */
    interface IssuesCallback {
        /**
         * When the list of issues is successfully loaded
         *
         * @param issues - the list of issues
         */
        fun onIssuesLoaded(issues: List<ServicePlusIssue>)

        /**
         * When the issues fail to load.
         */
        fun onFailure()
    }

    @Deprecated("")
    /**
     * Callback for List of subscriptions
     */
    interface SubscriptionsCallback {
        /**
         * When the list of subscriptions is successfully loaded
         *
         * @param subscriptions - the list of subscriptions
         */
        fun onSubscriptionsLoaded(subscriptions: List<ServicePlusSubscription>)

        /**
         * When the subscriptions fail to load.
         */
        fun onFailure()

    }

    @Deprecated("")
    /**
     * Callback to get flag value
     */
    interface FlagCallback {
        /**
         * Receives the flag value; onFailure is called instead when it cannot be read.
         */
        fun onResult(result: Boolean)

        /**
         * When the flag value fails to load
         */
        fun onFailure()
    }

    /**
     * For calls that report only success or failure, with no result.
     */
    @Deprecated("")
    interface ActionCallback {
        /**
         * On success.
         */
        fun onSuccess()

        /**
         * On failure.
         */
        fun onFailure()
    }

    @Deprecated("")
    interface RetryCallback {
        fun onRetry()

        fun onCancel()
    }
}
