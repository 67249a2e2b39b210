package com.alvavex.svenbenny.mibkit.interfaces;

/**
 * Implemented by the activity hosting a favorites list; a row's remove button calls it.
 */
public interface FavoriteCallbacks {

    void removeFavorite(String issueId, String verticalId);
}
