package com.calravik.retail.android.internal.service;

import java.util.Calendar;
import java.util.Date;

/**
 * The current time. a() is getTime().
 */
public final class Clock {

    /** A new Calendar set to now. */
    public final Calendar getCalendar() {
        return Calendar.getInstance();
    }

    public final Date getTime() {
        return new Date();
    }

    public final Date a() {
        return getTime();
    }
}
