/*
 * Extracts a ZIP archive into an output directory, refusing any entry whose resolved path leaves
 * that directory, and then runs IssueAssetExtractor.processIssue on the result. extractZip walks
 * the entries in archive order, creating directories for directory entries and streaming each file
 * entry to disk, with resolveEntry checking every path first.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.content.Context;
import android.os.Build;

import com.alvavex.svenbenny.mibkit.utils.IssueAssetExtractor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Utility class to extract issue ZIP archives
 */
final class ZipExtractor {
    static void extractZip(final File zipFile, final String outputDirectory, final Context
            context) throws IOException, ArchiveException,
            InterruptedException {
        // The archive is closed in the outer finally even when an entry fails; processIssue runs
        // only once all entries have been written.
        final ZipFile zip = new ZipFile(zipFile);
        try {
        @SuppressWarnings("unchecked") final List<ZipArchiveEntry> entries = Collections.list(
                zip.getEntries());

        for (final ZipArchiveEntry entry : entries) {
            if (entry.isDirectory()) {
                FileUtils.forceMkdir(resolveEntry(outputDirectory, entry.getName()));
            } else {
                final File current = resolveEntry(outputDirectory, entry.getName());

                // Parent directories are created for each file, so file entries extract even when
                // the archive has no directory entries for them.
                FileUtils.forceMkdir(current.getParentFile());

                // open a decompressing stream for the entry's data
                final InputStream inputStream = zip.getInputStream(entry);

                final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                final FileOutputStream fos = new FileOutputStream(current);
                final BufferedOutputStream bos = new BufferedOutputStream(fos);
                try {
                    IOUtils.copy(bufferedInputStream, bos);
                } finally {
                    // From API 19 on, close errors are ignored; on earlier versions they propagate
                    // as IOException.
                    if (Build.VERSION.SDK_INT >= 19) {
                        IOUtils.closeQuietly(bufferedInputStream);
                        IOUtils.closeQuietly(bos);
                    } else {
                        bufferedInputStream.close();
                        bos.close();
                    }
                }
            }
        }

        } finally {
            IOUtils.closeQuietly(zip);
        }
        IssueAssetExtractor.processIssue(context, outputDirectory);
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * With base /out/cache, the entry "../x" resolves to /out/x and is rejected, and the separator
     * added to the prefix also rejects a sibling such as /out/cachex/y.
     */
    private static File resolveEntry(final String outputDirectory, final String name)
            throws IOException {
        final File target = new File(outputDirectory, name);
        final String basePath = new File(outputDirectory).getCanonicalPath();
        final String prefix = basePath.endsWith(File.separator) ? basePath
                : basePath + File.separator;
        final String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new ZipException("Entry is outside of the target directory: " + name);
        }
        return target;
    }
}
