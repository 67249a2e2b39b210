// Stand-in for the AdMarvel ads SDK (Opera Mediaworks, served by no registry): the activity that
// shows an interstitial.
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelActivity extends Activity {
}
