/*
 * Binds each favorites row to a list item. For each row it reads the type, issue id and vertical
 * id from the shared cursor, then picks a thumbnail path or a cloud icon. It also sets the name
 * and wires a remove button. For type 1 rows the vertical is found by parsing the issue's
 * issue.xml through LibraryItemInfo; other types use the stored vertical id directly. The remove
 * handler asks the hosting activity, which must implement FavoriteCallbacks, to delete the row,
 * and then posts a FavoriteEvent on the default EventBus.
 */
package com.alvavex.svenbenny.applib.favorites

import android.app.Activity
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import com.alvavex.svenbenny.applib.LibraryItemInfo
import com.alvavex.svenbenny.applib.R2
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.nostra13.universalimageloader.core.ImageLoader
import de.greenrobot.event.EventBus
import org.apache.commons.io.IOUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

/**
 * Favorites adapter class used to adapt favorites cursor data to UI widgets
 * that will display the same in bookmarks dialog.
 *
 */
class FavoritesAdapter(private val mActivity: Activity, layout: Int, c: Cursor?,
                       from: Array<String>, to: IntArray, private val mFlags: Int)
    : SimpleCursorAdapter(mActivity, layout, c, from, to, 0) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled view is reused as it is. Every widget below is overwritten, so no thumbnail,
        // name or click handler from an earlier row survives.
        var view = convertView
        // inflate the item view if it is not recycled
        if (view == null) {
            view = LayoutInflater.from(mActivity).inflate(R2.layout.favorites_item, null)
        }

        val cursor = cursor
        // All rows share the adapter's one cursor, so it must be moved to this row before any
        // column is read.
        cursor.moveToPosition(position)

        val type = cursor.getString(cursor.getColumnIndex(
                FavoritesDatabaseHelper.typeColumn))
        val issueId = cursor.getString(cursor.getColumnIndex(
                FavoritesDatabaseHelper.issueIdColumn))
        val verticalId = cursor.getString(cursor.getColumnIndex(
                FavoritesDatabaseHelper.verticalIdColumn))

        // checks the image type and sets the image view accordingly
        val artView = view!!.findViewById(R2.id.bookmark_thumbnail) as ImageView
        // Only a value of exactly 1 counts as available; any other value shows the cloud icon.
        val isAvailable = cursor.getInt(cursor.getColumnIndex(
                FavoritesDatabaseHelper.issueAvailableColumn))
        if (isAvailable == 1) {
            var coverPath: String? = null

            when {
                // Any type other than 1 builds the path straight from the stored ids. For example,
                // issue "A" and vertical "v3" give A/verticals/v3/thumbnails/v3_stwt_00.jpg with a
                // "/" separator.
                java.lang.Integer.valueOf(type) != 1 ->
                    coverPath = issueId + File.separator + "verticals" +
                            File.separator + verticalId + File.separator +
                            "thumbnails" + File.separator + verticalId + thumbnailSuffix

                else -> {
                    val info = LibraryItemInfo()
                    info.guid = issueId + File.separator
                    val fileDir = info.guid + File.separator + "issue.xml"
                    // look for the xml issue file
                    val file = File(fileDir)
                    // get the last modified date
                    info.timestamp.set(file.lastModified())
                    var fis: FileInputStream? = null
                    try {
                        fis = FileInputStream(file)
                        // parseVerticalsLink reads the vertical id from the open stream. A null
                        // result leaves imagePath unset, so the cloud icon is shown.
                        val postId = info.parseVerticalsLink(fis)

                        if (postId != null) {
                            var imagePath = info.guid + File.separator +
                                    "verticals" + File.separator + postId +
                                    File.separator + "thumbnails" + File.separator + postId

                            // The JPG thumbnail is used when it exists on disk; otherwise the PNG
                            // name is used without checking that it exists.
                            if (!File(imagePath + LibraryItemInfo.JPG_THUMBNAIL_NAME).exists()) {
                                imagePath += LibraryItemInfo.PNG_THUMBNAIL_NAME
                                info.imagePath = imagePath
                            } else {
                                imagePath += LibraryItemInfo.JPG_THUMBNAIL_NAME
                                info.imagePath = imagePath
                            }
                        }
                    } catch (ffe: FileNotFoundException) {
                        // do nothing
                    } finally {
                        // closeQuietly accepts null, which covers the case where opening the file
                        // threw before fis was assigned.
                        IOUtils.closeQuietly(fis)
                    }

                    // display the cached image
                    if (info.imagePath != null) {
                        coverPath = info.imagePath!!
                    }
                }
            }

            if (coverPath != null) {
                ImageLoader.getInstance().displayImage("file:///" + coverPath, artView)
            } else {
                artView.setImageResource(R2.drawable.favorites_in_cloud)
                artView.scaleType = ImageView.ScaleType.FIT_XY
            }
        } else {
            // show the 'in cloud' icon
            artView.setImageResource(R2.drawable.favorites_in_cloud)
            artView.scaleType = ImageView.ScaleType.FIT_XY
        }


        // set the vertical name
        val name = cursor.getString(cursor.getColumnIndex(
                FavoritesDatabaseHelper.nameColumn))
        val nameView = view.findViewById(R2.id.vertical_name) as TextView
        // getView does not call the superclass, so the from/to column mapping given to the
        // constructor is not applied here and the name is set by hand.
        nameView.text = name

        // Read now so the click handler keeps this row's values, because the shared cursor will
        // have moved to other rows by the time the button is clicked.
        val verticalPosition = cursor.getInt(cursor.getColumnIndex(FavoritesDatabaseHelper.verticalNumColumn))

        val removeButton = view.findViewById(R2.id.remove_bookmark_button) as ImageView

        removeButton.setOnClickListener(object : View.OnClickListener {
            override
            fun onClick(v: View?) {
                val host = mActivity as FavoriteCallbacks

                host.removeFavorite(issueId, verticalId)
                val event = FavoriteEvent()
                // Type 2 marks a removal; the dialog's add button posts the same event with type
                // 1.
                event.mType = 2
                event.mIssueID = issueId
                event.mVerticalID = verticalId
                event.mVerticalPosition = verticalPosition
                EventBus.getDefault().post(event)
            }
        })

        return view
    }

    companion object {

        private val thumbnailSuffix = "_stwt_00.jpg"
    }
}
