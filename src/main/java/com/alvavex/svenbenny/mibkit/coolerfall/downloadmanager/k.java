package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

/**
 * Argument checks of the download manager.
 */
public final class k {
    private k() {
    }

    /**
     * Returns obj, or throws NullPointerException with the message when it is null.
     */
    public static <T> T a(T obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }
}
