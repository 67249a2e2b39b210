/*
 * Download items indexed by URL, grouped in lists per vertical key and kept in one list, plus last
 * and current references that start null.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import remote.zip.download.DownloadItem;

import java.util.ArrayList;
import java.util.HashMap;

public final class DownloadState2 {
    public HashMap<String, DownloadItem> byUrl;
    public HashMap<String, ArrayList<DownloadItem>> byVertical;
    public ArrayList<DownloadItem> all;
    public DownloadItem last;
    public DownloadItem current;

    public DownloadState2() {
        byUrl = new HashMap<>();
        byVertical = new HashMap<>();
        all = new ArrayList<>();
    }
}
