// Stand-in for the AdMarvel ads SDK (Opera Mediaworks, served by no registry): ads show nothing.
package com.admarvel.android.ads;

public enum AdSize {
	HEIGHT_AUTO
}
