package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

/**
 * Argument checks of the download manager.
 */
public final class Preconditions {
    private Preconditions() {
    }

    /**
     * Returns obj, or throws NullPointerException with the message when it is null.
     */
    public static <T> T checkNotNull(T obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }
}
