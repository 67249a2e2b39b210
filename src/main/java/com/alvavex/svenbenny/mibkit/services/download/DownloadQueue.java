/*
 * List of queued downloads that round-trips through JSON: toJson writes a "queue" array of entry
 * objects, and the String constructor reads one back into new entries. toString builds the same
 * shape by plain concatenation and also handles a null list.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadQueue {
   /**
    * Left null by the no-argument constructor, in which case toJson throws NullPointerException,
    * unlike toString.
    */
   List<QueueEntry> entries;

   @Override
   public final String toString() {
      if(this.entries == null) {
         return "{\"queue\":null}";
      } else {
         StringBuilder builder = new StringBuilder();
         builder.append("{\"queue\":[");

         for(int index = 0; index < this.entries.size(); ++index) {
            if(index > 0) {
               builder.append(",");
            }

            builder.append(this.entries.get(index).toString());
         }

         return builder.append("]}").toString();
      }
   }

   public final JSONObject toJson() throws JSONException {
      JSONArray array = new JSONArray();

      QueueEntry entry;
      // Each entry is fetched in the loop body and appended to the array in the loop's update
      // step.
      for(Iterator<QueueEntry> iterator = this.entries.iterator(); iterator.hasNext(); array.put((new JSONObject()).put("type", entry.type).put("url", entry.url).put("user_agent", entry.userAgent).put("download_directory", entry.downloadDirectory).put("vertical", entry.vertical).put("priority", entry.priority))) {
         entry = iterator.next();
      }

      return (new JSONObject()).put("queue", array);
   }

   public DownloadQueue() {
   }

   public DownloadQueue(String json) throws JSONException {
      JSONArray array = (new JSONObject(json)).getJSONArray("queue");
      this.entries = new ArrayList<>();

      for(int index = 0; index < array.length(); ++index) {
         QueueEntry entry = new QueueEntry(array.getJSONObject(index));
         this.entries.add(entry);
      }

   }

   public static final class QueueEntry {
      public int type;
      public String url;
      public String userAgent;
      public String downloadDirectory;
      public String vertical;
      public long priority;

      public QueueEntry() {
      }

      public QueueEntry(JSONObject json) throws JSONException {
         this.type = json.getInt("type");
         this.url = json.getString("url");
         // user_agent and vertical are optional when reading, but url and download_directory are
         // required; org.json drops a key whose value is put as null, so an entry whose url was
         // null when toJson wrote it cannot be read back.
         this.userAgent = json.optString("user_agent");
         this.downloadDirectory = json.getString("download_directory");
         this.vertical = json.optString("vertical");
         this.priority = json.getLong("priority");
      }

      @Override
      public final String toString() {
         // Null strings appear quoted as the text null, unlike toJson, which omits them.
         return "{\"type\":" + this.type + ",\"url\":\"" + this.url + "\",\"user_agent\":\"" + this.userAgent + "\",\"download_directory\":\"" + this.downloadDirectory + "\",\"vertical\":\"" + this.vertical + "\",\"priority\":" + this.priority + "}";
      }
   }
}
