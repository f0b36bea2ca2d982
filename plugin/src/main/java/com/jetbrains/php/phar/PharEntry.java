/*
 * Holds the metadata of one entry inside a phar archive: its name, sizes, timestamp, CRC32, flag
 * bytes, serialized metadata and compression. A mutable Builder collects the fields one setter at
 * a time, and buildEntry passes them to the constructor. PharFile reads the uncompressed size and
 * compression from the entry to decode its bytes. A directory entry is recognised by a trailing
 * slash on its name.
 */
package com.jetbrains.php.phar;

import com.jetbrains.php.phar.creators.Compression;

import org.jetbrains.annotations.NotNull;

public class PharEntry {
  private final String myFileName;
  /**
   * PharFile passes this, cast to int, as the expected length when decoding per-file compressed
   * bytes.
   */
  private final long myUncompressedFileSizeInBytes;
  private final long myUnixTimeStampOfFile;
  private final long myCompressedFileSizeInBytes;
  /**
   * Held as a long, which can carry any unsigned 32-bit checksum value without going negative.
   */
  private final long myCrc32OfUncompressed;
  /**
   * Stored by reference exactly as passed in; no getter on the entry exposes it.
   */
  private final byte[] myBitmappedFlags;
  private final String mySerializedMetadata;
  private Compression myCompression;

  /**
   * Fields keep their defaults (null or 0) until set, and buildEntry does not check which ones
   * were set. The shown setter bodies only assign, and the getters let a parser read back values
   * it has already stored.
   */
  public static class Builder {
    private String myFileName;
    private long myUncompressedFileSizeInBytes;
    private long myUnixTimeStampOfFile;
    private long myCompressedFileSizeInBytes;
    private long myCrc32OfUncompressed;
    private byte[] myBitmappedFlags;
    private String mySerializedMetadata;
    private Compression myCompression;

    public void setFileName(String fileName) throws PharParseException {
      myFileName = fileName;
    }

    public void setUncompressedFileSizeInBytes(long uncompressedFileSizeInBytes) throws PharParseException {
      myUncompressedFileSizeInBytes = uncompressedFileSizeInBytes;
    }

    public void setUnixTimeStampOfFile(long unixTimeStampOfFile) throws PharParseException {
      myUnixTimeStampOfFile = unixTimeStampOfFile;
    }

    public void setCompressedFileSizeInBytes(long compressedFileSizeInBytes) throws PharParseException {
      myCompressedFileSizeInBytes = compressedFileSizeInBytes;
    }

    public void setCrc32OfUncompressed(long crc32OfUncompressed) throws PharParseException {
      myCrc32OfUncompressed = crc32OfUncompressed;
    }

    public void setBitmappedFlags(byte[] bitmappedFlags) throws PharParseException {
      myBitmappedFlags = bitmappedFlags;
    }

    public void setSerializedMetadata(String serializedMetadata) throws PharParseException {
      mySerializedMetadata = serializedMetadata;
    }

    public void setCompression(Compression compression) {
      myCompression = compression;
    }

    public String getFileName() {
      return myFileName;
    }

    public long getUncompressedFileSizeInBytes() {
      return myUncompressedFileSizeInBytes;
    }

    public long getUnixTimeStampOfFile() {
      return myUnixTimeStampOfFile;
    }

    public long getCompressedFileSizeInBytes() {
      return myCompressedFileSizeInBytes;
    }

    public long getCrc32OfUncompressed() {
      return myCrc32OfUncompressed;
    }

    public byte[] getBitmappedFlags() {
      return myBitmappedFlags;
    }

    public String getSerializedMetadata() {
      return mySerializedMetadata;
    }

    public Compression getCompression() {
      return myCompression;
    }

    public PharEntry buildEntry() throws PharParseException {
      return new PharEntry(
          myFileName,
          myUncompressedFileSizeInBytes,
          myUnixTimeStampOfFile,
          myCompressedFileSizeInBytes,
          myCrc32OfUncompressed,
          myBitmappedFlags,
          mySerializedMetadata,
          myCompression);
    }
  }

  /**
   * Protected, so entries are built through Builder or by subclasses. Both arrays and strings are
   * stored as given, with no copying.
   */
  protected PharEntry(String fileName,
                      long uncompressedFileSizeInBytes,
                      long unixTimeStampOfFile,
                      long compressedFileSizeInBytes,
                      long crc32OfUncompressed,
                      byte[] bitmappedFlags,
                      String serializedMetadata,
                      @NotNull Compression compression) {
    myFileName = fileName;
    myUncompressedFileSizeInBytes = uncompressedFileSizeInBytes;
    myCompressedFileSizeInBytes = compressedFileSizeInBytes;
    myUnixTimeStampOfFile = unixTimeStampOfFile;
    myCrc32OfUncompressed = crc32OfUncompressed;
    myBitmappedFlags = bitmappedFlags;
    mySerializedMetadata = serializedMetadata;
    myCompression = compression;
  }

  public String getName() {
    return myFileName;
  }

  public long getCompressedSize() {
    return myCompressedFileSizeInBytes;
  }

  public long getUncompressedSize() {
    return myUncompressedFileSizeInBytes;
  }

  /**
   * Returns the stored Unix timestamp unchanged, with no unit conversion.
   */
  public long getTime() {
    return myUnixTimeStampOfFile;
  }

  /**
   * "src/" counts as a directory and "src/a.php" does not. A null name would throw a
   * NullPointerException here.
   */
  public boolean isDirectory() {
    return myFileName.endsWith("/");
  }

  public Compression getCompression() {
    return myCompression;
  }
}
