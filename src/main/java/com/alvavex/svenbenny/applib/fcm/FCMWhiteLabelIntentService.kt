package com.alvavex.svenbenny.applib.fcm

import android.text.TextUtils
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.localytics.android.Localytics
import com.alvavex.svenbenny.applib.R2
import com.alvavex.svenbenny.mibkit.utils.Logger

/**
 * Handles token registration
 */
class FCMWhiteLabelIntentService : FirebaseInstanceIdService() {

    /**
     * Called when the InstanceID token is updated, including when it is first generated.
     */
    override fun onTokenRefresh() {
        // Get updated InstanceID token.
        val refreshedToken = FirebaseInstanceId.getInstance().token
        // Localytics gets the token only when both brand flags are on and the token is non-empty.
        if (resources.getBoolean(R2.BrandFlags.brand_fcm_localytics_push_enabled)
            && resources.getBoolean(R2.BrandFlags.brand_localytics_key_enabled) && !TextUtils.isEmpty(refreshedToken)
        ) {
            Localytics.setPushRegistrationId(refreshedToken)
        }
        // The manager's id is replaced even by a null or empty token. Only a non-empty token is
        // saved and sent below.
        FcmRegistrationManager.getInstance()!!.registrationId = refreshedToken
        Logger.info(TAG, "Refreshed token: ${FcmRegistrationManager.getInstance()!!.registrationId}")

        // Store the token and send it to the backend.
        if (!TextUtils.isEmpty(refreshedToken)) {
            // Stored together with the current version code, so loadRegistrationId drops it after
            // an upgrade. Nothing is saved while the manager has no activity.
            FcmRegistrationManager.getInstance()!!.saveRegistrationId(refreshedToken!!)
            FcmRegistrationManager.getInstance()!!.registerWithBackend()
        }
    }

    companion object {
        private const val TAG = "FCMWhiteLabelIntentService"
    }
}
