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
import java.util.zip.Inflater;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.a_2;
import org.apache.commons.compress.archivers.zip.ExplodingInputStream;
import org.apache.commons.compress.archivers.zip.UnshrinkingInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.archivers.zip.ZipMethod;
import org.apache.commons.compress.archivers.zip.ZipUtil;
import org.apache.commons.compress.archivers.zip.aj$1;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Utility class to extract issue ZIP archives
 */
final class ZipExtractor {
    /**
     * Extracts every entry under outputDirectory, then passes the directory to
     * IssueAssetExtractor. That last step runs only if every entry was written.
     */
    static void extractZip(final File zipFile, final String outputDirectory, final Context
            context) throws IOException, a_2,
            InterruptedException {
        final ZipFile zip = new ZipFile(zipFile);
        @SuppressWarnings("unchecked") final List<ZipArchiveEntry> entries = Collections.list(
                Collections.enumeration(zip.a));

        for (final ZipArchiveEntry entry : entries) {
            if (entry.isDirectory()) {
                // Directory entries are created even when empty. Every name is checked by
                // resolveEntry before use.
                FileUtils.e(resolveEntry(outputDirectory, entry.getName()));
            } else {
                final File current = resolveEntry(outputDirectory, entry.getName());

                // The parent is created here because an archive may list a file without a separate
                // entry for its directory.
                FileUtils.e(current.getParentFile());

                // open a decompressing stream for the entry's raw data
                final InputStream inputStream;
                if (!(entry instanceof ZipFile.Entry)) {
                    inputStream = null;
                } else {
                    final ZipFile.OffsetEntry offsetEntry = ((ZipFile.Entry) entry).h;
                    ZipUtil.a(entry);
                    final ZipFile.BoundedInputStream rawStream = zip.new BoundedInputStream(
                            offsetEntry.b, entry.getCompressedSize());
                    // The decompressor is chosen from the entry's method. Any other method aborts
                    // the whole extraction with ZipException.
                    switch (ZipMethod.getMethodByCode(entry.getMethod())) {
                        case STORED:
                            inputStream = rawStream;
                            break;
                        case UNSHRINKING:
                            inputStream = new UnshrinkingInputStream(rawStream);
                            break;
                        case IMPLODING:
                            inputStream = new ExplodingInputStream(entry.g_3.e, entry.g_3.f,
                                    new BufferedInputStream(rawStream));
                            break;
                        case DEFLATED: {
                            rawStream.a = true;
                            // true selects raw deflate, because ZIP entries carry no zlib header
                            // or checksum.
                            final Inflater inflater = new Inflater(true);
                            inputStream = new aj$1(zip, rawStream, inflater, inflater);
                            break;
                        }
                        case BZIP2:
                            inputStream = new BZip2CompressorInputStream(rawStream);
                            break;
                        default:
                            throw new ZipException("Found unsupported compression method "
                                    + entry.getMethod());
                    }
                }

                final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                final FileOutputStream fos = new FileOutputStream(current);
                final BufferedOutputStream bos = new BufferedOutputStream(fos);
                // Both streams are closed in finally, so the output file is released even when
                // copying fails.
                try {
                    IOUtils.a(bufferedInputStream, bos);
                } finally {
                    if (Build.VERSION.SDK_INT >= 19) {
                        IOUtils.a(bufferedInputStream);
                        IOUtils.a(bos);
                    } else {
                        bufferedInputStream.close();
                        bos.close();
                    }
                }
            }
        }

        IOUtils.a(zip);
        IssueAssetExtractor.processIssue(context, outputDirectory);
    }

    /**
     * Rejects names that resolve outside outputDirectory, such as ../x, by comparing canonical
     * paths.
     */
    private static File resolveEntry(final String outputDirectory, final String name)
            throws IOException {
        final File target = new File(outputDirectory, name);
        final String basePath = new File(outputDirectory).getCanonicalPath();
        // The trailing separator keeps a sibling like /out/cache2 from passing for base
        // /out/cache.
        final String prefix = basePath.endsWith(File.separator) ? basePath
                : basePath + File.separator;
        final String targetPath = target.getCanonicalPath();
        // The base itself is allowed, so an entry naming the root, such as ./, resolves without
        // error.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new ZipException("Entry is outside of the target directory: " + name);
        }
        return target;
    }
}
