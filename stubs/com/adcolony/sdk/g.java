// Stand-in for the AdColony ads SDK (served by no registry here): an interstitial ad; a() shows
// it, and there is nothing to show.
package com.adcolony.sdk;

public final class g {

	public boolean a() {
		return false;
	}
}
