/*
 * Carries the title, message and two button string resource ids, plus a Bundle of extra Parcelable
 * objects, that an alert screen needs inside an Intent. Builder collects these values, and launch
 * copies them into a new instance, stores it under BaseAlertActivity.messageKey and starts the
 * given activity class. The receiving side rebuilds it through CREATOR and the Parcel constructor,
 * so the write and read orders must match exactly.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

class AlertActivityInfo : Parcelable {

    /**
     * Resource containing the title of the alert
     */
    var titleResId: Int = 0

    /**
     * Resource containing the description of the alert
     */
    var messageResId: Int = 0

    /**
     * Resource containing the text shown in the positive button of the alert
     */
    var positiveButtonResId: Int = 0

    /**
     * Resource containing the text shown in the negative button of the alert
     */
    var negativeButtonResId: Int = 0

    /**
     * Extra Parcelable objects sent with the alert
     */
    private var extras: Bundle? = null

    /**
     * Instances are created only by Builder.launch and by CREATOR.
     */
    private constructor()
    /**
     * Reads the fields in the same order writeToParcel writes them: four ints, then the Bundle. A
     * new field must go at the same position in both methods.
     */
    private constructor(`in`: Parcel) {
        titleResId = `in`.readInt()
        messageResId = `in`.readInt()
        positiveButtonResId = `in`.readInt()
        negativeButtonResId = `in`.readInt()
        extras = `in`.readBundle()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeInt(titleResId)
            writeInt(messageResId)
            writeInt(positiveButtonResId)
            writeInt(negativeButtonResId)
            writeBundle(extras)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Needs extras to be non-null, which holds for instances made by Builder because it always
     * supplies a Bundle. The class loader is set before the lookup so the Bundle can unmarshal the
     * app's own Parcelable classes. The result is null when the key is absent.
     */
    fun <T : Parcelable> getParcelable(key: String, loader: ClassLoader): T? {
        val bundle = extras!!
        bundle.classLoader = loader
        return bundle.getParcelable(key)
    }

    class Builder {

        var titleResId: Int = 0
        var messageResId: Int = 0
        var positiveButtonResId: Int = 0
        var negativeButtonResId: Int = 0
        private val extras = Bundle()

        fun putParcelable(key: String, obj: Parcelable): Builder {
            extras.putParcelable(key, obj)
            return this
        }

        fun launch(context: Context, cls: Class<out BaseAlertActivity>) {
            val intent = Intent(context.applicationContext, cls)
            val info = AlertActivityInfo()
            info.titleResId = titleResId
            info.positiveButtonResId = positiveButtonResId
            info.negativeButtonResId = negativeButtonResId
            info.messageResId = messageResId
            info.extras = extras
            intent.putExtra(BaseAlertActivity.messageKey, info)
            // The application context is not an Activity, so startActivity needs
            // FLAG_ACTIVITY_NEW_TASK to accept it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.applicationContext.startActivity(intent)
        }
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<AlertActivityInfo> = object: Parcelable.Creator<AlertActivityInfo> {
            override fun newArray(size: Int): Array<AlertActivityInfo?> {
                return arrayOfNulls<AlertActivityInfo?>(size)
            }

            override fun createFromParcel(`in`: Parcel): AlertActivityInfo {
                return AlertActivityInfo(`in`)
            }
        }
    }

}
