/*
 * Builds a PharFile model from an archive on disk, choosing a reader by file-name suffix. Plain
 * .phar and .phar.zip files go to separate creators, while the three tar suffixes are handled
 * here. For tar, the file is opened, wrapped by the Compression's stream decoder and then by a
 * TarInputStream. Every entry outside the reserved .phar directory becomes a PharEntry carrying
 * its size and modification time. Failures to open or read are logged and rethrown as
 * PharParseException, and the last overload closes the tar stream whether reading succeeds or not.
 */
package com.jetbrains.php.phar.creators;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.io.tar.TarEntry;
import com.intellij.util.io.tar.TarInputStream;
import com.jetbrains.php.phar.PharEntry;
import com.jetbrains.php.phar.PharFile;
import com.jetbrains.php.phar.PharParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PharFileCreator {
    private static final Logger LOG = Logger.getInstance(PharFileCreator.class);
    /**
     * Top-level directory whose entries are left out of the listing; it is matched by prefix in
     * the entry loop below.
     */
    public static final String PHAR_RESERVED_DIRECTORY_NAME = ".phar";

    /**
     * Private constructor: the class offers only static factory methods.
     */
    private PharFileCreator() {
    }

    /**
     * Returns null when the file is null, missing, or has an unrecognized suffix, and logs only
     * the last case. Suffix order is harmless: a name ending in .phar.tar or .phar.zip does not
     * end in .phar, so the first test only catches native archives.
     */
    @Nullable
    public static PharFile createPharFile(File virtualFile) throws PharParseException {
        if (virtualFile == null || !virtualFile.exists()) return null;
        final String fileName = virtualFile.getName();

        if (StringUtil.endsWith(fileName, ".phar")) {
            return PharNativeFileCreator.createPharFile(virtualFile);
        }
        if (StringUtil.endsWith(fileName, ".phar.tar")) {
            return createPharFile(virtualFile, Compression.NONE);
        }
        if (StringUtil.endsWith(fileName, ".phar.tar.gz")) {
            return createPharFile(virtualFile, Compression.GZ);
        }
        if (StringUtil.endsWith(fileName, ".phar.tar.bz2")) {
            return createPharFile(virtualFile, Compression.BZ);
        }
        if (StringUtil.endsWith(fileName, ".phar.zip")) {
            return PharZipFileCreator.createPharFile(virtualFile);
        }
        LOG.warn("Support for '" + fileName + "' is not implemented yet.");
        return null;
    }

    @NotNull
    private static PharFile createPharFile(File virtualFile, final @NotNull Compression compression) throws PharParseException {
        // bz2 archives are not read: the result has TAR format and bz2 compression but an empty
        // entry list.
        if (compression == Compression.BZ) {
            return new PharFile.Builder().buildFile(Format.TAR, compression, Collections.<PharEntry>emptyList(), virtualFile);
        }

        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(virtualFile);
        }
        catch (FileNotFoundException e) {
            // Any FileNotFoundException, such as an unreadable file or one removed since the
            // exists() check, is reported with the cause attached.
            throw new PharParseException("File '" + virtualFile.getPath() + "' not found", e);
        }

        InputStream inputStream = null;
        TarInputStream tarInputStream = null;
        try {
            inputStream = compression.parseStream(fileInputStream);
            tarInputStream = new TarInputStream(inputStream);
        } catch (IOException e) {
            LOG.warn(e);
            // Closes the outermost stream that exists at the time of failure; a close error is
            // only logged, so the original failure is what gets thrown.
            try {
                if (tarInputStream != null) {
                    tarInputStream.close();
                } else if (inputStream != null) {
                    inputStream.close();
                } else {
                    fileInputStream.close();
                }
            } catch (IOException closeException) {
                LOG.warn(closeException);
            }
            throw new PharParseException("Failed to read phar '" + virtualFile.getPath() +
                    (e.getMessage() != null ? ": " + StringUtil.decapitalize(e.getMessage()) : ""));
        }

        // From here the overload below owns tarInputStream and closes it.
        return createPharFile(virtualFile, compression, tarInputStream);
    }

    /**
     * Reads the tar headers in order and collects one PharEntry per non-reserved entry; entry
     * contents are not read here, because Format.TAR reopens the file for that.
     */
    private static PharFile createPharFile(@NotNull File virtualFile, @NotNull Compression compression, @NotNull TarInputStream tarInputStream)
            throws PharParseException {
        List<PharEntry> entries = new ArrayList<PharEntry>();
        PharFile.Builder fileBuilder = new PharFile.Builder();
        try {
            TarEntry entry;
            while ((entry = tarInputStream.getNextEntry()) != null) {

                // Entries inside the reserved .phar directory are detected and skipped
                String entryName = entry.getName();
                // An entry is reserved only if the .phar prefix is followed directly by a slash or
                // backslash, so ".phar/stub.php" is skipped while ".phar" alone and ".pharx/a" are
                // kept; the length test keeps charAt in range.
                boolean isReserved = entryName.startsWith(PHAR_RESERVED_DIRECTORY_NAME) && entryName.length() != PHAR_RESERVED_DIRECTORY_NAME.length() &&
                        (entryName.charAt(PHAR_RESERVED_DIRECTORY_NAME.length()) == '\\' ||
                            entryName.charAt(PHAR_RESERVED_DIRECTORY_NAME.length()) == '/');

                if (isReserved) continue;

                PharEntry.Builder builder = new PharEntry.Builder();
                builder.setFileName(entryName);

                // The stored value is Date.getTime(), i.e. milliseconds since the epoch.
                builder.setUnixTimeStampOfFile(entry.getModTime().getTime());
                builder.setUncompressedFileSizeInBytes(entry.getSize());
                builder.setCompression(Compression.NONE); // .tar doesn't contain info of separate file compression. Compression.NONE can be used only.
                PharEntry pharEntry = builder.buildEntry();

                entries.add(pharEntry);
            }
            // Entries keep tar order; an archive that holds only reserved entries yields an empty
            // list.
            return fileBuilder.buildFile(Format.TAR, compression, entries, virtualFile);
        }
        catch (IOException e) {
            LOG.warn(e);
            throw new PharParseException("Failed to read tar phar '" + virtualFile.getPath() +
                    (e.getMessage() != null ? ": " + StringUtil.decapitalize(e.getMessage()) : ""));
        }
        finally {
            // Runs on success and on failure alike, so the stream passed in is closed either way;
            // close errors are only logged.
            try {
                tarInputStream.close();
            }
            catch (IOException e) {
                LOG.warn(e);
            }
        }
    }
}
