/*
 * Stand-in for the Localytics SDK's install-referrer receiver (vendor repository, not served here).
 * It takes the broadcast and sends nothing.
 */
package com.localytics.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
