/*
 * Phar entry from a native .phar archive that adds the byte offset where the entry's stored data
 * begins. NativeBuilder collects that offset alongside the inherited fields, and buildEntry copies
 * all of them into a new entry. Format.PHAR later seeks to getOffset to read the entry's bytes.
 */
package com.jetbrains.php.phar.creators;

import com.jetbrains.php.phar.PharEntry;
import com.jetbrains.php.phar.PharParseException;

import org.jetbrains.annotations.NotNull;

class PharNativeEntry extends PharEntry {
  /**
   * Absolute position in the archive file; Format.PHAR rejects negative values and requires offset
   * plus compressed size to fit within the file.
   */
  private final long myCurrentFileOffset;

  private PharNativeEntry(final String name,
                          final long uncompressedSize,
                          final long unixTimeStampOfFile,
                          final long compressedFileSizeInBytes,
                          final long crc32OfUncompressed,
                          final byte[] bitMappedFlags,
                          final String serializedMetadata,
                          final @NotNull Compression compression,
                          long currentFileOffset
  ) {
    super(name, uncompressedSize, unixTimeStampOfFile, compressedFileSizeInBytes, crc32OfUncompressed, bitMappedFlags, serializedMetadata,
          compression);
    myCurrentFileOffset = currentFileOffset;
  }

  public long getOffset() {
    return myCurrentFileOffset;
  }

  static class NativeBuilder extends PharEntry.Builder {
    /**
     * Stays 0 if setFileContentOffset is never called before buildEntry.
     */
    private long myCurrentFileOffset;

    public void setFileContentOffset(final long currentFileOffset) throws PharParseException {
      myCurrentFileOffset = currentFileOffset;
    }

    @Override
    public PharNativeEntry buildEntry() throws PharParseException {
      return new PharNativeEntry(
        getFileName(),
        getUncompressedFileSizeInBytes(),
        getUnixTimeStampOfFile(),
        getCompressedFileSizeInBytes(),
        getCrc32OfUncompressed(),
        getBitmappedFlags(),
        getSerializedMetadata(),
        getCompression(),
        myCurrentFileOffset);
    }
  }
}
