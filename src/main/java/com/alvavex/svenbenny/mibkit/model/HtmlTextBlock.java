/*
 * Turns a block's local HTML file into a TextView: createView reads the file at the inherited uri
 * as UTF-8 and passes the text through Html.fromHtml. The Parcelable methods carry only uri, so
 * after unparcelling the view is rebuilt from the file.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.utils.Logger;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Text of a local HTML file, shown as styled text (no web view).
 */
public class HtmlTextBlock extends AbstractBlockItem {

	public HtmlTextBlock() {
	}

	@Override
	public View createView(Context context) {
		TextView view = new TextView(context);
		try {
			view.setText(Html.fromHtml(FileUtils.readFileToString(new File(uri.getPath()), "UTF-8")));
		} catch (IOException e) {
			Logger.warn("HtmlTextBlock", "Unable to read " + uri, e);
		}
		return view;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(uri, flags);
	}

	private HtmlTextBlock(Parcel in) {
		uri = in.readParcelable(Uri.class.getClassLoader());
	}

	public static final Parcelable.Creator<HtmlTextBlock> CREATOR = new Parcelable.Creator<HtmlTextBlock>() {
		public HtmlTextBlock createFromParcel(Parcel in) {
			return new HtmlTextBlock(in);
		}

		public HtmlTextBlock[] newArray(int size) {
			return new HtmlTextBlock[size];
		}
	};
}
