// Stand-in for the AdMarvel ads SDK (Opera Mediaworks, served by no registry): ads show nothing.
package com.admarvel.android.ads;

import android.app.Activity;

import java.util.Map;

public final class AdMarvelUtils {

	public enum SDKAdNetwork { ADMARVEL }

	public enum ErrorReason { NO_AD_FOUND }

	public static void initialize(Activity activity, Map<?, String> params) {
	}
}
