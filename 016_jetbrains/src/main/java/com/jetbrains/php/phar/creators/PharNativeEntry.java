/*
 * Extends PharEntry with the absolute position in the archive where an entry's stored bytes begin,
 * which Format.PHAR.getBytes uses to seek before reading compressedSize bytes. NativeBuilder
 * gathers that offset alongside the shared header fields and passes all of them to the private
 * constructor.
 */
package com.jetbrains.php.phar.creators;

import com.jetbrains.php.phar.PharEntry;
import com.jetbrains.php.phar.PharParseException;

import org.jetbrains.annotations.NotNull;

class PharNativeEntry extends PharEntry {

  private final long myCurrentFileOffset;

  private PharNativeEntry(final String name, final long uncompressedSize, final long timeStampOfFile,
                          final long compressedSize, final long crc32, final byte[] pharBitmapedFlagsInLittleEndian,
                          final String serializedMetadata, @NotNull final Compression compression,
                          final long currentFileOffset) {
    super(name, uncompressedSize, timeStampOfFile, compressedSize, crc32, pharBitmapedFlagsInLittleEndian, serializedMetadata, compression);
    myCurrentFileOffset = currentFileOffset;
  }

  public long getOffset() {
    return myCurrentFileOffset;
  }

  static class NativeBuilder extends PharEntry.Builder {

    /**
     * Stays 0 unless setFileContentOffset is called before buildEntry, which would point the entry
     * at the start of the file.
     */
    private long myCurrentFileOffset;

    public void setFileContentOffset(final long currentFileOffset) throws PharParseException {
      myCurrentFileOffset = currentFileOffset;
    }

    @Override
    public PharNativeEntry buildEntry() throws PharParseException {
      // Reads every field the base builder collected plus the offset, so the builder must be fully
      // populated before this call.
      return new PharNativeEntry(getFileName(), getUncompressedFileSizeInBytes(), getUnixTimeStampOfFile(),
                                 getCompressedFileSizeInBytes(), getCrc32OfUncompressed(), getBitmappedFlags(),
                                 getSerializedMetadata(), getCompression(), myCurrentFileOffset);
    }
  }
}
