package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The trigger action that gates clickable areas, kept in the "clickableAreaPreferences" file.
 * init must run before the other calls.
 */
public final class ClickableAreaPreferences {

	private static SharedPreferences prefs;

	public static void init(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("clickableAreaPreferences", Context.MODE_PRIVATE);
	}

	public static String getTriggerActionName() {
		return prefs.getString("triggerActionName", null);
	}

	public static String getTriggerActionValue() {
		return prefs.getString("triggerActionValue", null);
	}

	public static int getTriggerActionRead() {
		return prefs.getInt("triggerActionRead", 0);
	}

	public static void setTriggerActionRead(int read) {
		prefs.edit().putInt("triggerActionRead", read).commit();
	}
}
