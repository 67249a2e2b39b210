/*
 * Models one catalogue product, either an issue or a subscription, and keeps its download state in
 * shared preferences so it survives restarts. A product is filled from an issue folder on disk
 * (issue.xml, optional export.xml), from a billing product plus a subscription record, or from a
 * Parcel written by writeToParcel. Changes to state, the favourite flag, size or progress are
 * pushed to the registered ProductListener objects. The state setter is the only code that writes
 * preferences, so persisted state needs state, updateState or setEntitled rather than stateValue,
 * and an instance built with a non-null Context.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.content.FileProvider
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.Log
import com.alvavex.svenbenny.billing.core.Product2
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductGridAdapter
import com.nostra13.universalimageloader.core.ImageLoader
import de.greenrobot.event.EventBus
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import rx.functions.Action1

class ProductInfo : Parcelable {

    var title: String? = null
    var description: String? = null
    var price: String? = null
    /**
     * -1 after the Context constructor, 0 after the Parcel constructor, otherwise whatever
     * applyBillingProduct parsed.
     */
    internal var priceMicroUnits: Long = 0
    internal var currencyCode: String? = null
    internal var productIdentifier: String? = null
    internal var subscriptionApiProduct: Boolean = false
    /**
     * Its decimal string is the preferences key: id 42 keeps its state under "42", its mib id
     * under "42_MibId" and its download id under "42_downloadID".
     */
    var id: Long = -1
    var type: Int = 0
    @JvmField
    var entitled: Boolean = false
    internal var mibId: Int = 0
    internal var contentId: Int = 0
    var isFavorite: Boolean = false
    /**
     * Assigning this directly skips persistence, analytics events and listener notification, which
     * only the state setter performs.
     */
    internal var stateValue: Int = STATE_NONE
    internal var contentUrl: String? = null
    var contentType: String? = null
    var coverUrl: String? = null
    var imageUrls: MutableList<String>? = null
    private var available: Boolean = false
    /** Set while no store is active, when the issue is sold in one. */
    var purchasableInStore: Boolean = false
    internal var displayInIssuesGrid: Boolean = false
    private var imageWidth: String? = null
    private var imageHeight: String? = null

    var releaseDate: Date? = null
        internal set


    var issueDirectory: String? = null
    /** The catalogue's name for the issue's folder. */
    var localPath: String?
        get() = issueDirectory
        set(value) {
            issueDirectory = value
        }
    internal var tempIssueDirectory: String? = null
    internal var imported: Boolean = false
    var state: Int
        get() = stateValue
        set(newState) {
            Log.d("ProductInfo", "setState() called with: newState = [$newState]")
            // Needs preferences, which only exist when a non-null Context reached the constructor.
            val editor = preferences!!.edit()
            val key = id.toString()
            editor.putInt(key, newState)
            if (newState == STATE_DOWNLOADING) {
                val event = AnalyticsEvent()
                event.mEventDescription = "Issue Download Started"
                // The editor is not applied until the end of the setter, so this reads the mib id
                // stored before this call, or -1 if none.
                event.mParameters["issue"] = preferences!!.getInt(id.toString() + MIB_ID_SUFFIX, -1).toString() + ""
                EventBus.getDefault().post(event)
                // Keeps the current mib id so the later "Downloaded" and "Failed" events can
                // report it.
                editor.putInt(key + MIB_ID_SUFFIX, mibId)
            }
            // stateValue still holds the old state here because it is only updated at the end, so
            // cleanup runs only on a move out of downloading or paused.
            if (newState == STATE_DOWNLOADED && (stateValue == STATE_DOWNLOADING || stateValue == STATE_PAUSED)) {
                editor.remove(key + DOWNLOAD_ID_SUFFIX)
                editor.remove(key + MIB_ID_SUFFIX)

                val event = AnalyticsEvent()
                event.mEventDescription = "Issue Downloaded"
                // The removals above are not applied yet, so this still reads the stored mib id.
                event.mParameters["issue"] = preferences!!.getInt(id.toString() + MIB_ID_SUFFIX, -1).toString() + ""
                EventBus.getDefault().post(event)
            }
            if (newState == STATE_FAILED && (stateValue == STATE_DOWNLOADING || stateValue == STATE_PAUSED)) {
                val event = AnalyticsEvent()
                event.mEventDescription = "Issue Download Failed"
                event.mParameters["issue"] = preferences!!.getInt(id.toString() + MIB_ID_SUFFIX, -1).toString() + ""
                EventBus.getDefault().post(event)

                editor.remove(key + DOWNLOAD_ID_SUFFIX)
                editor.remove(key + MIB_ID_SUFFIX)

                // Clears progress so a retry starts at 0 of 0 bytes.
                bytesDownloaded = 0
                totalBytes = 0
            }
            // Returning to entitled from a download, such as a cancel, also clears the byte
            // counts.
            if (newState == STATE_ENTITLED && (stateValue == STATE_DOWNLOADING || stateValue == STATE_PAUSED)) {
                bytesDownloaded = 0
                totalBytes = 0
            }
            // Persist first, then update the in-memory state, then notify, so listeners reading
            // state see the new value.
            editor.apply()
            stateValue = newState
            notifyListeners()
        }

    /**
     * First is bytes downloaded, second is total bytes; both are 0 after a failure or cancel
     * reset.
     */
    val progress: android.util.Pair<Long, Long>
        get() = android.util.Pair(bytesDownloaded, totalBytes)

    internal var bytesDownloaded: Long = 0
    internal var totalBytes: Long = 0
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0

    private var preferences: SharedPreferences? = null
    private var appContext: Context? = null
    private var mainHandler: Handler? = null
    internal var position: Int = 0

    /**
     * Copy-on-write lets listeners add or remove themselves during a notification loop; each loop
     * walks a snapshot.
     */
    internal val listeners = CopyOnWriteArrayList<ProductListener>()

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change must be made in both
     * places.
     */
    protected constructor(`in`: Parcel) {
        title = `in`.readString()
        description = `in`.readString()
        price = `in`.readString()
        productIdentifier = `in`.readString()
        id = `in`.readLong()
        type = `in`.readInt()
        entitled = `in`.readByte().toInt() != 0
        isFavorite = `in`.readByte().toInt() != 0
        mibId = `in`.readInt()
        contentId = `in`.readInt()
        contentUrl = `in`.readString()
        contentType = `in`.readString()
        coverUrl = `in`.readString()

        val urls = ArrayList<String>()
        // A null class loader is enough for a list of Strings.
        `in`.readList(urls, null)
        imageUrls = urls
        available = `in`.readByte().toInt() != 0
        displayInIssuesGrid = `in`.readByte().toInt() != 0
        imageWidth = `in`.readString()
        imageHeight = `in`.readString()
        val date = `in`.readLong()
        // -1 is the marker writeToParcel uses for a missing release date.
        releaseDate = if (date != (-1).toLong()) Date(date) else null
        issueDirectory = `in`.readString()
        tempIssueDirectory = `in`.readString()
        stateValue = `in`.readInt()
        bytesDownloaded = `in`.readLong()
        totalBytes = `in`.readLong()
    }

    /**
     * With a null context no preferences or app context exist, so the state setter, loadState and
     * the share intent's FileProvider branch cannot be used.
     */
    constructor(context: Context?) {
        priceMicroUnits = -1
        id = -1
        type = -1
        mibId = -1
        if (context != null) {
            preferences = context.getSharedPreferences(ProductGridAdapter.getViewStatesKey(), Context.MODE_PRIVATE)
            appContext = context.applicationContext
        }
        mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Builds an entitled issue from an unpacked folder, throwing IllegalArgumentException when
     * neither issue.xml nor index.html is a regular file there.
     */
    constructor(issueDirectory: File, context: Context) : this(context) {
        val issueFile = File(issueDirectory.absolutePath + File.separator + "issue.xml")
        val indexFile = File(issueDirectory.absolutePath + File.separator + "index.html")
        if ((!issueFile.exists() || !issueFile.isFile) && (!indexFile.exists() || !indexFile.isFile))
            throw IllegalArgumentException("The issue directory must contain a issue.")
        this.type = TYPE_ISSUE
        this.entitled = true
        this.issueDirectory = issueDirectory.absolutePath
        if (description == null)
            // description is still null here, so the default is always the folder's last-modified
            // time, which export.xml may later replace.
            description = DateFormat.format("MMM dd, yyyy h:mm AA", issueDirectory.lastModified()).toString()
        if (preferences == null)
            preferences = context.getSharedPreferences(ProductGridAdapter.getViewStatesKey(), Context.MODE_PRIVATE)
        try {
            // The folder name becomes the id only when preferences already hold a state under that
            // name; a non-numeric name such as "tmp" is logged and the id stays -1.
            if (preferences!!.contains(issueDirectory.name)) {
                id = (issueDirectory.name)?.toLong()!!
                stateValue = preferences!!.getInt(issueDirectory.name, ProductInfo.STATE_NONE)
                mibId = preferences!!.getInt(issueDirectory.name + ProductInfo.MIB_ID_SUFFIX, -1)
            }
        } catch (e: NumberFormatException) {
            Log.d("ProductInfo", "ProductInfo: unable to parse id", e)
        }

        // When only index.html exists, opening issue.xml throws FileNotFoundException, which is
        // caught, leaving title, cover and release date unset.
        var ins: FileInputStream? = null
        var extractedCoverId: String? = null
        var strReleaseDate: String? = null
        try {
            ins = FileInputStream(issueFile)
            val parserFactory = XmlPullParserFactory.newInstance()
            val parser = parserFactory.newPullParser()
            parser.setInput(ins, null)
            var type = parser.eventType
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    // Every matching tag overwrites the field, so the last brand and
                    // publication-date in the file win.
                    if (parser.name.equals("brand", ignoreCase = true)) {
                        title = parser.nextText()
                    } else if (parser.name.equals("verticals", ignoreCase = true)) {
                        // the cover id is taken from the first element inside <verticals>
                        do {
                            // Skips text and end events until the first child start tag of
                            // verticals, whose link attribute names the cover folder.
                            type = parser.next()
                        } while (type != XmlPullParser.START_TAG)
                        extractedCoverId = parser.getAttributeValue(null, "link")
                    } else if (parser.name.equals("publication-date", ignoreCase = true)) {
                        strReleaseDate = parser.nextText()
                    }
                }
                type = parser.next()
            }
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (ins != null) {
                try {
                    ins.close()
                } catch (e: IOException) {
                    // nothing to do if closing fails
                }

            }
        }
        if (extractedCoverId != null) {
            // For a cover id c1 this builds <issue>/verticals/c1/thumbnails/c1 and appends the JPG
            // or PNG suffix.
            val pathPrefix = issueDirectory.absolutePath + File.separator + "verticals" + File.separator + extractedCoverId + File.separator + "thumbnails" + File.separator + extractedCoverId
            val coverFile = File(pathPrefix + THUMBNAIL_JPG_SUFFIX)
            // Only the JPG is checked; when it is missing the PNG URL is used whether or not that
            // file exists.
            if (!coverFile.exists())
                coverUrl = "file://" + pathPrefix + THUMBNAIL_PNG_SUFFIX
            else
                coverUrl = "file://" + pathPrefix + THUMBNAIL_JPG_SUFFIX
        }
        // The text must match DATE_FORMAT_SHORT; the quoted Z is a literal letter, so the time is
        // read in the device's default time zone, and a mismatch is logged and leaves releaseDate
        // null.
        if (!TextUtils.isEmpty(strReleaseDate)) {
            try {
                val sdf = SimpleDateFormat(DATE_FORMAT_SHORT, Locale.getDefault())
                releaseDate = sdf.parse(strReleaseDate)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }
        // An export.xml marks the issue as imported and its title and description replace those
        // from issue.xml.
        val exportXml = File(issueDirectory.absolutePath + File.separator + "export.xml")
        if (exportXml.exists()) {
            this.imported = true
            parseExportXml(exportXml)
        }
    }

    private fun parseExportXml(exportXml: File) {
        if (!exportXml.exists())
            return
        var ins: FileInputStream? = null
        var parser: XmlPullParser
        try {
            ins = FileInputStream(exportXml)
            val parserFactory = XmlPullParserFactory.newInstance()
            parser = parserFactory.newPullParser()
            parser.setInput(ins, null)
            var type = parser.eventType
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    // Tags are matched at any depth, and the last title or description in the file
                    // wins.
                    if (parser.name.equals("title", ignoreCase = true)) {
                        title = parser.nextText()
                    } else if (parser.name.equals("description", ignoreCase = true)) {
                        description = parser.nextText()
                    }
                }
                type = parser.next()
            }
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (ins != null) {
                try {
                    ins.close()
                } catch (e: IOException) {
                    // nothing to do if closing fails
                }

            }
        }
    }

    /**
     * Only issues tie entitlement to state, and only between none and entitled, so downloading,
     * paused, downloaded or failed issues keep their state.
     */
    fun setEntitled(entitled: Boolean) {
        this.entitled = entitled
        if (type == TYPE_ISSUE) {
            if (entitled && stateValue == STATE_NONE) {
                state = STATE_ENTITLED
            } else if (!entitled && stateValue == STATE_ENTITLED) {
                state = STATE_NONE
            }
        }
    }

    fun updateState(newState: Int) {
        state = newState
    }

    /** Extraction progress, handed to the listeners as progress while building. */
    fun updateDecompressProgress(progress: Int, entries: Int) {
        // building is always true here, so listeners can tell extraction counts (entries done,
        // total entries) from byte progress.
        for (listener in listeners) {
            listener.onProgressChanged(progress.toLong(), entries.toLong(), true)
        }
    }

    fun addListener(listener: ProductListener) {
        // Ignores a listener already registered, so it is never called twice for one change.
        if (!listeners.contains(listener))
            listeners.add(listener)
    }

    fun removeListener(listener: ProductListener) {
        listeners.remove(listener)
    }

    internal fun notifyListeners() {
        for (listener in listeners) {
            listener.onProductChanged()
        }
    }

    /**
     * Reloads the persisted state for the current id, defaulting to STATE_NONE and mib id -1, and
     * notifies listeners; needs preferences.
     */
    internal fun loadState() {
        val key = id.toString()
        stateValue = preferences!!.getInt(key, ProductInfo.STATE_NONE)
        mibId = preferences!!.getInt(key + ProductInfo.MIB_ID_SUFFIX, -1)
        notifyListeners()
    }

    /**
     * Copies store data onto the product; the micro-unit price is read from the billing product's
     * title and the currency code from its description.
     */
    fun applyBillingProduct(billingProduct: Product2) {
        type = billingProduct.type
        price = billingProduct.price
        productIdentifier = billingProduct.sku
        // A null or empty title gives 0; any other value must be all digits, since toLong throws
        // NumberFormatException otherwise.
        if (billingProduct.title != null && billingProduct.title != "") {
            priceMicroUnits = billingProduct.title!!.toLong()
        } else {
            priceMicroUnits = 0
        }

        currencyCode = billingProduct.description
        notifyListeners()
    }

    /**
     * Fills a subscription product from its record, picking the product identifier for the active
     * store name.
     */
    fun applySubscription(subscription: ServicePlusSubscription) {
        title = subscription.title
        position = subscription.position
        description = subscription.description
        productIdentifier = subscription.getProductIdentifier(BillingCoordinator.INSTANCE.storeName)
        id = subscription.id.toLong()
        // Runs after id is set so the state for this subscription is loaded; listeners are
        // notified before type, availability and images below are set.
        loadState()
        type = TYPE_SUBSCRIPTION
        available = subscription.available
        displayInIssuesGrid = subscription.displayInIssuesGrid()

        imageWidth = subscription.image_width
        imageHeight = subscription.image_height
        imageUrls = ArrayList()
        val imageUrlTemplate = subscription.secondaryImages
        if (imageUrlTemplate != null) {
            // Fills each template's size placeholders, so ".../<width>x<height>.jpg" becomes
            // ".../344x.jpg".
            for (url in imageUrlTemplate) {
                imageUrls!!.add(url.replace("<width>", "344").replace("<height>",
                        ""))
            }
        }
    }

    /**
     * Stores the view size and forwards it to every listener.
     */
    fun setSize(width: Int, height: Int) {
        viewWidth = width
        viewHeight = height

        for (listener in listeners) {
            listener.onSizeChanged(viewWidth, viewHeight)
        }
    }


    /**
     * Price micro units, currency code, position, the imported flag, listeners, preferences and
     * context are not written, so a copy starts with their defaults.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(price)
        dest.writeString(productIdentifier)
        dest.writeLong(id)
        dest.writeInt(type)
        dest.writeByte((if (entitled) 1 else 0).toByte())
        dest.writeByte((if (isFavorite) 1 else 0).toByte())
        dest.writeInt(mibId)
        dest.writeInt(contentId)
        dest.writeString(contentUrl)
        dest.writeString(contentType)
        dest.writeString(coverUrl)
        dest.writeList(imageUrls)
        dest.writeByte((if (available) 1 else 0).toByte())
        dest.writeByte((if (displayInIssuesGrid) 1 else 0).toByte())
        dest.writeString(imageWidth)
        dest.writeString(imageHeight)
        // A missing release date is written as -1 and read back as null.
        val date = if (releaseDate != null) releaseDate!!.time else -1
        dest.writeLong(date)
        dest.writeString(issueDirectory)
        dest.writeString(tempIssueDirectory)
        dest.writeInt(stateValue)
        dest.writeLong(bytesDownloaded)
        dest.writeLong(totalBytes)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Debug text listing most fields; the position entry has no separating comma.
     */
    override fun toString(): String {
        return "ProductInfo{" +
                "mTitle='" + title + '\''.toString() +
                "mPosition='" + position + '\''.toString() +
                ", mDescription='" + description + '\''.toString() +
                ", mPrice='" + price + '\''.toString() +
                ", mPriceMicroUnits=" + priceMicroUnits +
                ", mCurrencyCode='" + currencyCode + '\''.toString() +
                ", mProductIdentifier='" + productIdentifier + '\''.toString() +
                ", mSubscriptionAPIProduct=" + subscriptionApiProduct +
                ", mId=" + id +
                ", mType=" + type +
                ", mEntitled=" + entitled +
                ", mMibId=" + mibId +
                ", mContentId=" + contentId +
                ", mContentUrl='" + contentUrl + '\''.toString() +
                ", mContentType='" + contentType + '\''.toString() +
                ", mCoverUrl='" + coverUrl + '\''.toString() +
                ", mImageUrls=" + imageUrls +
                ", mAvailable=" + available +
                ", mDisplayInIssuesGrid=" + displayInIssuesGrid +
                ", mImageWidth='" + imageWidth + '\''.toString() +
                ", mImageHeight='" + imageHeight + '\''.toString() +
                ", mReleaseDate=" + releaseDate +
                ", mIssueDirectory='" + issueDirectory + '\''.toString() +
                ", mTempIssueDirectory='" + tempIssueDirectory + '\''.toString() +
                ", mImported=" + imported +
                ", isFavorite=" + isFavorite +
                ", mState=" + stateValue +
                '}'.toString()
    }

    /**
     * Builds an ACTION_SEND intent with the title and description as text, attaching the cover as
     * a JPEG when one can be found.
     */
    fun createShareIntent(context: Context): Intent {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
        // The cached cover is named after the title, so once written it is reused on later calls
        // for that title.
        val coverFile = File(context.externalCacheDir.toString() + File.separator + title + "_cover.jpg")
        val extras = Bundle()
        if (!coverFile.exists()) {
            var outputStream: FileOutputStream? = null
            try {
                // Looks in the image loader's memory cache first, then decodes the disk-cached
                // file; if neither has the cover nothing is written and the share stays text only.
                var b: Bitmap? = ImageLoader.getInstance().memoryCache.get(coverUrl)
                if (b == null) {
                    val imageLoader = ImageLoader.getInstance()
                    val imageFile = imageLoader.diskCache.get(coverUrl)
                    if (imageFile != null && imageFile.exists()) {
                        b = BitmapFactory.decodeFile(imageFile.absolutePath)
                    }
                }
                if (b != null) {
                    // Draws the cached bitmap onto a fresh bitmap of the same size and config
                    // before compressing it.
                    val copy = Bitmap.createBitmap(b.width, b.height, b.config)
                    val canvas = Canvas(copy)
                    canvas.drawBitmap(b, 0f, 0f, null)
                    outputStream = FileOutputStream(coverFile)
                    // Writes the cover as JPEG at quality 70 into the external cache directory.
                    copy.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)
                }
            } catch (e: FileNotFoundException) {
                shareIntent.type = "text/plain"
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.flush()
                        outputStream.close()
                    } catch (e: IOException) {
                        shareIntent.type = "text/plain"
                    }

                }
            }
        }
        // Checked again because writing above may have created the file or may have failed.
        if (coverFile.exists()) {
            shareIntent.type = "image/jpeg"
            // From Android N on, a file URI cannot be shared with other apps, so a content URI
            // from the "<package>.provider" FileProvider is used; this needs appContext.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                extras.putParcelable(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(appContext!!, appContext!!.packageName + ".provider", coverFile))
            } else {
                extras.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(coverFile))
            }
        }
        // Lets the receiving app read the content URI attached above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        extras.putString(Intent.EXTRA_TEXT, title + "\n\n" + description)
        // Replaces all extras at once with the bundle built here.
        shareIntent.replaceExtras(extras)
        return shareIntent
    }

    /**
     * Callbacks a product sends to its views; onProgressChanged carries byte counts, or extraction
     * counts when building is true.
     */
    interface ProductListener {
        fun onProductChanged()

        fun onSizeChanged(width: Int, height: Int)

        fun onProgressChanged(bytesDownloaded: Long, totalBytes: Long, building: Boolean)

    }

    /**
     * Turns a favourite flag emitted by an Rx source into an update on the product.
     */
    internal class FavoriteAction<T> (private val info: ProductInfo) : Action1<T> {
         override fun call(s: T) {
            // The emitted value must be a Boolean; any other type throws ClassCastException.
            val favorite = s as Boolean
            // Notifies only on an actual change, so repeated emissions of the same flag stay
            // silent.
            if (info.isFavorite != favorite) {
                info.isFavorite = favorite
                info.notifyListeners()
            }
        }
    }

    companion object {

        private val TYPE_ISSUE = 0
        private val TYPE_SUBSCRIPTION = 1
        @JvmStatic
        val STATE_NONE = 0
        @JvmStatic
        val STATE_ENTITLED = 1
        @JvmStatic
        val STATE_DOWNLOADING = 2
        @JvmStatic
        val STATE_PAUSED = 3
        // 4 is downloaded and ready to read; 5 is downloaded and still unpacking.
        @JvmStatic
        val STATE_READY = 4
        @JvmStatic
        val STATE_DOWNLOADED = 5
        @JvmStatic
        val STATE_METADATA_READY = 6
        /**
         * Shares the value 5 with STATE_DOWNLOADED, so the two states cannot be told apart.
         */
        @JvmStatic
        val STATE_DECOMPRESSING = STATE_DOWNLOADED
        @JvmStatic
        val STATE_FAILED = 99
        /**
         * Minute precision used for issue.xml publication dates; the full format adds seconds.
         */
        private val DATE_FORMAT_SHORT = "yyyy-MM-dd'T'HH:mm'Z'"
        internal val DATE_FORMAT_FULL = "yyyy-MM-dd'T'HH:mm:ss'Z'"
        /**
         * Appended to the thumbnail path built from the cover id in the folder constructor.
         */
        private val THUMBNAIL_JPG_SUFFIX = "_stwt_00.jpg"
        private val THUMBNAIL_PNG_SUFFIX = "_stwt_00.png"
        @JvmStatic
        val DOWNLOAD_ID_SUFFIX = "_downloadID"
        @JvmStatic
        val MIB_ID_SUFFIX = "_MibId"


        /**
         * Android finds this field by name to rebuild products sent through a Parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ProductInfo> = object : Parcelable.Creator<ProductInfo> {
            override fun createFromParcel(`in`: Parcel): ProductInfo {
                return ProductInfo(`in`)
            }

            override fun newArray(size: Int): Array<ProductInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
