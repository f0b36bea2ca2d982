/*
 * Represents a parsed phar archive: its format, archive-wide compression, header fields, entry
 * list and the file on disk. Builder collects the header fields, and buildFile combines them with
 * the format, compression, entries and file that the caller supplies. getEntry finds an entry by a
 * linear name search. getBytes asks the Format to read an entry's raw bytes from disk, then
 * decodes them with the entry's own compression or returns them as they are. getSize and
 * getLastModified query the disk file on every call instead of using stored values.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.php.phar.creators.Compression;
import com.jetbrains.php.phar.creators.Format;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PharFile {
  private static final Logger LOG = Logger.getInstance(PharFile.class);

  private final Format myFormat;
  private final Compression myCompression;
  private final byte[] myApiVersion;
  private final byte[] myFlags;
  private final String myAlias;
  private final String myMetadata;
  private final List<PharEntry> myEntries;
  private final File myFile;

  public static class Builder {
    private byte[] myApiVersion;
    private byte[] myFlags;
    private String myAlias;
    private String myMetadata;


    public void setApiVersion(byte[] apiVersion) throws PharParseException {
      myApiVersion = apiVersion;
    }

    public void setFlags(byte[] flags) throws PharParseException {
      myFlags = flags;
    }

    public void setAlias(String alias) throws PharParseException {
      myAlias = alias;
    }

    public void setMetadata(String metadata) throws PharParseException {
      myMetadata = metadata;
    }

    public byte[] getApiVersion() {
      return myApiVersion;
    }

    public byte[] getFlags() {
      return myFlags;
    }

    public String getAlias() {
      return myAlias;
    }

    public String getMetadata() {
      return myMetadata;
    }

    public PharFile buildFile(Format format, Compression compression, List<PharEntry> entries, File file) throws PharParseException {
      // A ZIP-format archive must have Compression.NONE at the archive level. A violation is
      // reported through the logger rather than stopping the build.
      LOG.assertTrue(format != Format.ZIP || compression == Compression.NONE);
      return new PharFile(format, compression, myApiVersion, myFlags, myAlias, myMetadata, entries, file);
    }
  }

  protected PharFile(Format format,
                     Compression compression,
                     byte[] apiVersion,
                     byte[] flags,
                     String alias,
                     String metadata,
                     List<PharEntry> entries, File file) {
    myCompression = compression;
    myFormat = format;

    myApiVersion = apiVersion;
    myFlags = flags;
    myAlias = alias;
    myMetadata = metadata;
    // The list is kept by reference, so entries() hands out the caller's own list.
    myEntries = entries;
    myFile = file;
  }

  @Nullable
  public PharEntry getEntry(String id) {
    // A linear scan in list order. With duplicate names the first match wins, and a null id throws
    // a NullPointerException.
    for (PharEntry entry : myEntries) {
      if (id.equals(entry.getName())) {
        return entry;
      }
    }
    return null;
  }

  public List<PharEntry> entries() {
    return myEntries;
  }

  public long getSize() {
    return myFile.length();
  }

  public long getLastModified() {
    return myFile.lastModified();
  }

  @NotNull
  public byte[] getBytes(PharEntry entry) {
    final byte[] bytes = myFormat.getBytes(myFile, entry, myCompression);

    // Formats with per-file compression decode through the entry's own compression, using the
    // uncompressed size as the expected length. For example, an entry of 1024 uncompressed bytes
    // is decoded with length 1024. A size above Integer.MAX_VALUE would wrap in the int cast.
    if (myFormat.supportsPerFileCompression()) {
      byte[] result = entry.getCompression().parseEntryBytes(bytes, ((int)entry.getUncompressedSize()));
      if (result != null) return result;
    } else {
      if (bytes != null) {
        return bytes;
      }
    }

    // Reached when decoding returns null or the format read no bytes, so callers get an exception
    // instead of a null that would break the @NotNull contract.
    throw new IllegalStateException();
  }


}
