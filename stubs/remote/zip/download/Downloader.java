/*
 * Stand-in for the remote-zip library (not served by any registry here): reads a zip archive's
 * central directory over HTTP and fetches single entries by Range requests, so that parts of an issue
 * archive download without the whole.
 */
package remote.zip.download;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;

public class Downloader {
    private static final int END_OF_DIRECTORY = 0x06054b50;
    private static final int DIRECTORY_ENTRY = 0x02014b50;
    private static final int LOCAL_HEADER = 0x04034b50;
    /** The end record is 22 bytes, plus a comment of at most 65535. */
    private static final int TAIL = 22 + 65535;

    public interface ProgressListener {
        void onBytesRead(long delta);
    }

    private final URL url;
    private final String userAgent;

    public Downloader(URL url, String userAgent) {
        this.url = url;
        this.userAgent = userAgent;
    }

    /** The archive's entries, or null when the directory cannot be read. */
    public ArrayList<DownloadItem> readDirectory() {
        try {
            ByteBuffer tail = fetch("bytes=-" + TAIL);
            int end = -1;
            for (int i = tail.limit() - 22; i >= 0; i--) {
                if (tail.getInt(i) == END_OF_DIRECTORY) {
                    end = i;
                    break;
                }
            }
            if (end < 0) {
                return null;
            }
            int count = tail.getShort(end + 10) & 0xffff;
            long size = tail.getInt(end + 12) & 0xffffffffL;
            long offset = tail.getInt(end + 16) & 0xffffffffL;
            ByteBuffer directory = fetch("bytes=" + offset + "-" + (offset + size - 1));
            ArrayList<DownloadItem> items = new ArrayList<>(count);
            int p = 0;
            for (int i = 0; i < count; i++) {
                if (directory.getInt(p) != DIRECTORY_ENTRY) {
                    return null;
                }
                int method = directory.getShort(p + 10) & 0xffff;
                long compressed = directory.getInt(p + 20) & 0xffffffffL;
                long plain = directory.getInt(p + 24) & 0xffffffffL;
                int nameLength = directory.getShort(p + 28) & 0xffff;
                int extraLength = directory.getShort(p + 30) & 0xffff;
                int commentLength = directory.getShort(p + 32) & 0xffff;
                long local = directory.getInt(p + 42) & 0xffffffffL;
                byte[] name = new byte[nameLength];
                directory.position(p + 46);
                directory.get(name);
                items.add(new DownloadItem(new String(name, StandardCharsets.UTF_8), method, compressed, plain, local));
                p += 46 + nameLength + extraLength + commentLength;
            }
            return items;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public void download(DownloadItem item, String directory) throws IOException, InterruptedException {
        download(item, directory, null);
    }

    /** Writes the entry under directory by its name, telling the listener of each block written. */
    public void download(DownloadItem item, String directory, ProgressListener listener)
            throws IOException, InterruptedException {
        File target = new File(directory, item.getName());
        if (item.isDirectory()) {
            target.mkdirs();
            return;
        }
        ByteBuffer header = fetch("bytes=" + item.localHeaderOffset + "-" + (item.localHeaderOffset + 29));
        if (header.getInt(0) != LOCAL_HEADER) {
            throw new IOException("No local header for " + item.getName());
        }
        long start = item.localHeaderOffset + 30 + (header.getShort(26) & 0xffff) + (header.getShort(28) & 0xffff);
        target.getParentFile().mkdirs();
        HttpURLConnection connection = open("bytes=" + start + "-" + (start + item.getCompressedSize() - 1));
        try (InputStream raw = connection.getInputStream();
             InputStream in = item.getMethod() == ZipEntry.DEFLATED
                     ? new InflaterInputStream(raw, new Inflater(true)) : raw;
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                if (Thread.interrupted()) {
                    throw new InterruptedException("Download of " + item.getName() + " interrupted");
                }
                out.write(buffer, 0, read);
                if (listener != null) {
                    listener.onBytesRead(read);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Range", range);
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url + " " + range);
        }
        return connection;
    }

    private ByteBuffer fetch(String range) throws IOException {
        HttpURLConnection connection = open(range);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            return ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        } finally {
            connection.disconnect();
        }
    }
}
