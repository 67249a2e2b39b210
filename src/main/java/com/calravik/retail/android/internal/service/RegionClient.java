package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.service.model.Fence;

import java.util.List;

/**
 * Gives the fences stored for a device, asynchronously.
 */
public interface RegionClient {

    void fetchFences(String deviceId, FenceListener listener);

    interface FenceListener {
        void onFences(List<Fence> fences);
    }
}
