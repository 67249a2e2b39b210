// Stand-in for the AdColony ads SDK (served by no registry here): the interstitial listener under
// the names the code calls; a(g) is a filled request, a() a request not filled, b() an expiring ad.
package com.adcolony.sdk;

public abstract class h {

	public abstract void a(g ad);

	public void a() {
	}

	public void b() {
	}
}
