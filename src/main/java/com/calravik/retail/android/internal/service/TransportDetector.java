package com.calravik.retail.android.internal.service;

/**
 * Whether the device travels in a vehicle.
 */
public interface TransportDetector {

    boolean isInTransport();
}
