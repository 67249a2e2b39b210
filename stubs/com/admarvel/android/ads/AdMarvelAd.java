// Stand-in for the AdMarvel ads SDK (Opera Mediaworks, served by no registry): a received ad.
package com.admarvel.android.ads;

public final class AdMarvelAd {
}
