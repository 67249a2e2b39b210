package com.alvavex.svenbenny.mibkit.interfaces;

/**
 * The host of the reader (the issue activity) that keeps the reader's bookmarks: a vertical of
 * the issue at mibPath, by its vertical id; and the library's downloaded issues (archives).
 */
public interface ArchiveHost {

    void addBookmark(String mibPath, String verticalId, String verticalName, int position, int type, boolean notify);

    void removeBookmark(String mibPath, String verticalId);

    boolean isBookmarked(String mibPath, String verticalId);

    void addArchive(String issuePath, String verticalId, String title, int position, int type, boolean flag);

    void removeArchive(String issuePath, String verticalId);
}
