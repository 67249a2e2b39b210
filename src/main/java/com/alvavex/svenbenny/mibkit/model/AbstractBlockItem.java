package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;

/**
 * Block parcels its items as a list, so every subclass must supply its own writeToParcel and
 * CREATOR.
 */
public abstract class AbstractBlockItem implements Parcelable {
	
	/*
	 * Constructor/Destructor
	 ************************************************************/

	protected AbstractBlockItem() {}
	

	/*
	 * Getter/Setter
	 ************************************************************/

	protected Uri uri = null;

	public final Uri getUri() {
		return uri;
	}

	public final void setUri(Uri uri) {
		this.uri = uri;
	}
	

	/*
	 * Methods
	 ************************************************************/
	
	/**
	 * Subclass interface for creating views.
	 */
	public abstract View createView(Context context);
	
	/**
	 * The default ignores the source, so subclasses without resource paths need not override it.
	 */
	public void setSource(String source) {
		/*
		 * Do nothing on default.
		 * Overwrite this in Classes with their
		 * Resource pathes
		 */
	}

}
