// Stand-in for the AdColony ads SDK (served by no registry here), under the names the code calls:
// a(zoneId, listener) requests an interstitial for a zone; no ad is ever filled.
package com.adcolony.sdk;

public final class a_2 {

	private a_2() {
	}

	public static boolean a(String zoneId, h listener) {
		listener.a();
		return true;
	}
}
