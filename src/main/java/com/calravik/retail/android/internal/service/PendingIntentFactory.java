package com.calravik.retail.android.internal.service;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Makes PendingIntents that start the Plot service.
 */
public interface PendingIntentFactory {

    PendingIntent getService(int requestCode, Intent intent, int flags);
}
