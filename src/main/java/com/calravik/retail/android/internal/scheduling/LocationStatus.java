package com.calravik.retail.android.internal.scheduling;

/**
 * Takes the outcome of the last location request, for the status report.
 */
public interface LocationStatus {
    int NO_LOCATION = 1;
    int LOCATION_FOUND = 2;

    void setStatus(int status);
}
