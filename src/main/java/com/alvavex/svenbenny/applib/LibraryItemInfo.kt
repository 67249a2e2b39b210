/*
 * Holds a library item's guid, brand, image path and timestamp, and can travel through a Parcel.
 * parseVerticalsLink reads an issue XML stream, filling in brand along the way and returning a
 * link attribute. The Parcel constructor must read fields in the order writeToParcel writes them:
 * three strings, then the time as milliseconds.
 */
package com.alvavex.svenbenny.applib

import android.os.Parcel
import android.os.Parcelable
import android.text.format.Time
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

class LibraryItemInfo() : Parcelable {
    @JvmField
    var guid: String? = null
    private var brand: String? = null
    @JvmField
    var imagePath: String? = null
    @JvmField
    var timestamp = Time()

    constructor(`in`: Parcel) : this() {
        guid = `in`.readString()
        brand = `in`.readString()
        imagePath = `in`.readString()
        // The Time is rebuilt from the millisecond value that writeToParcel wrote last.
        timestamp = Time().apply { set(`in`.readLong()) }
    }

    /**
     * Walks start tags in document order, and each brand tag sets brand from its text. The first
     * verticals tag ends the walk by returning the link attribute of the next start tag, so
     * <verticals><v link="x"/></verticals> gives "x". It returns null if the document ends first,
     * if no verticals tag appears, or if parsing fails.
     */
    fun parseVerticalsLink(issueFd: InputStream): String? {
        var parser: XmlPullParser
        var eventType: Int
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser()
            parser.setInput(issueFd, null)
            eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    when {
                        parser.name.equals("brand", ignoreCase = true) -> brand = parser.nextText()
                        parser.name.equals("verticals", ignoreCase = true) -> {
                            do eventType = parser.next()
                            while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT)
                            return if (eventType == XmlPullParser.START_TAG) parser.getAttributeValue(null, "link") else null
                        }
                    }
                }
                eventType = parser.next()
            }
        } catch (e: XmlPullParserException) {
            // Any parse or read failure leaves brand set to this marker and falls through to
            // return null.
            brand = "Error!"
        } catch (e: FileNotFoundException) {
            brand = "Error!"
        } catch (e: IOException) {
            brand = "Error!"
        }
        return null
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(guid)
        parcel.writeString(brand)
        parcel.writeString(imagePath)
        // Written as a long so the Parcel constructor can restore it with Time.set.
        parcel.writeLong(timestamp.toMillis(false))
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val JPG_THUMBNAIL_NAME = "_stwt_00.jpg"
        @JvmField
        val PNG_THUMBNAIL_NAME = "_stwt_00.png"
        /**
         * Android uses this to rebuild instances from a Parcel through the Parcel constructor.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<LibraryItemInfo> = object : Parcelable.Creator<LibraryItemInfo> {
            override fun createFromParcel(`in`: Parcel): LibraryItemInfo? {
                return LibraryItemInfo(`in`)
            }

            override fun newArray(size: Int): Array<LibraryItemInfo?> {
                return arrayOfNulls(size)
            }
        }

    }
}
