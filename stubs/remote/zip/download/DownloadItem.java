/*
 * Stand-in for the remote-zip library's entry (not served by any registry here): one entry of a zip
 * archive's central directory, with where its local header lies in the archive.
 */
package remote.zip.download;

import java.util.zip.ZipEntry;

public class DownloadItem extends ZipEntry {
    final long localHeaderOffset;

    DownloadItem(String name, int method, long compressedSize, long size, long localHeaderOffset) {
        super(name);
        setMethod(method);
        setCompressedSize(compressedSize);
        setSize(size);
        this.localHeaderOffset = localHeaderOffset;
    }
}
