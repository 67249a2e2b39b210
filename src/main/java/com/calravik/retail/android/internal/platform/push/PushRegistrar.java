package com.calravik.retail.android.internal.platform.push;

/**
 * Registers the device for Plot push messages under the account's public token.
 */
public interface PushRegistrar {

    void a(String publicToken);
}
