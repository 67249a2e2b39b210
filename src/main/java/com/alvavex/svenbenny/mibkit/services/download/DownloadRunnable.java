/*
 * Base class for download jobs run by MIBDownloadService, holding the URL, user agent, target and
 * cache directories, and progress counters. Equality over URL, user agent and both directories
 * also decides DownloadFutureTask equality.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

abstract class DownloadRunnable implements Runnable {
   protected final MIBDownloadService service;
   /**
    * Declared volatile so a progress value written while downloading is seen by other threads that
    * read it.
    */
   protected volatile long progress;
   protected String downloadDirectory;
   protected String cacheDirectory;
   protected String userAgent;
   protected String url;
   protected long lastProgressUpdate;
   protected volatile long totalSize;

   protected DownloadRunnable(final MIBDownloadService downloadService, final String url, final String userAgent, final String downloadDirectory, final String cacheDirectory) {
      this.service = downloadService;
      this.url = url;
      this.userAgent = userAgent;
      this.downloadDirectory = downloadDirectory;
      this.cacheDirectory = cacheDirectory;
      // -1 marks progress and total size as not yet known.
      this.progress = -1L;
      this.totalSize = -1L;
      this.lastProgressUpdate = 0L;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (other != null && this.getClass() == other.getClass()) {
         DownloadRunnable runnable = (DownloadRunnable)other;
         // All four compared fields must be non-null, both here and in hashCode.
         if (!this.cacheDirectory.equals(runnable.cacheDirectory)) {
            return false;
         } else if (!this.downloadDirectory.equals(runnable.downloadDirectory)) {
            return false;
         } else if (!this.url.equals(runnable.url)) {
            return false;
         } else {
            return this.userAgent.equals(runnable.userAgent);
         }
      } else {
         return false;
      }
   }

   public int hashCode() {
      int hash = this.url.hashCode();
      hash = 31 * hash + this.userAgent.hashCode();
      hash = 31 * hash + this.downloadDirectory.hashCode();
      return 31 * hash + this.cacheDirectory.hashCode();
   }

   public String toString() {
      // Includes the progress fields, which equals and hashCode leave out.
      return "DownloadRunnable{mUrl='" + this.url + '\'' + ", mUserAgent='" + this.userAgent + '\'' + ", mDownloadDirectory='" + this.downloadDirectory + '\'' + ", mCacheDirectory='" + this.cacheDirectory + '\'' + ", mProgress=" + this.progress + ", mTotalSize=" + this.totalSize + ", mLastProgressUpdate=" + this.lastProgressUpdate + '}';
   }

   public final String getUrl() {
      return this.url;
   }

   /**
    * SocketException, including subclasses such as ConnectException, and UnknownHostException
    * count as network errors; any other IOException does not.
    */
   protected static boolean isNetworkError(IOException exception) {
      if (SocketException.class.isInstance(exception)) {
         return true;
      } else {
         return UnknownHostException.class.isInstance(exception);
      }
   }
}
