/*
 * Parses a native-format PHP archive from disk into a PharFile without reading any entry contents.
 * It scans the stub up to the halt token, then an optional PHP close tag and line break, then
 * reads the little-endian manifest length, the header fields and one record per entry. Every read
 * goes through one RandomAccessFile, so the file pointer is the shared state: the helpers must be
 * called in the exact order of the on-disk layout. Each entry only records where its data starts,
 * which is the manifest end plus the compressed sizes of the entries before it. Two synthetic
 * entries, the reserved directory and its stub, come before the listed entries. Read failures
 * surface as PharParseException, and the file is closed in a finally block.
 */
package com.jetbrains.php.phar.creators;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.jetbrains.php.phar.PharEntry;
import com.jetbrains.php.phar.PharFile;
import com.jetbrains.php.phar.PharParseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PharNativeFileCreator {
  @NonNls private static final Logger LOG = Logger.getInstance(PharNativeFileCreator.class);
  @NonNls private static final int MEGABYTE_IN_BYTES = 1048576;
  /**
   * Upper bounds checked before a length read from the file is trusted. The 10 MiB cap applies to
   * metadata and the 1024-byte cap to the alias and entry names; both keep the (int) cast in
   * readLengthAndBytes in range.
   */
  @NonNls private static final int MAX_MANIFEST_LENGTH_IN_BYTES = MEGABYTE_IN_BYTES;
  @NonNls private static final int TEN_MEGABYTES_IN_BYTES = MEGABYTE_IN_BYTES * 10;
  @NonNls private static final int MAX_STRING_LENGTH_IN_BYTES = 1024;
  /**
   * The token that ends the stub, matched byte by byte in readStubAndGetBytesForManifestLength;
   * its bytes come from the platform default charset, which gives one byte per character for this
   * ASCII text.
   */
  @NonNls private static final byte[] STUB_END = "__HALT_COMPILER();".getBytes();
  @NonNls private static final byte LF = '\n';
  @NonNls private static final byte CR = '\r';
  @NonNls private static final String STUB_FILE_NAME = "stub.php";
  @NonNls private static final String MAGIC_DIRECTORY = ".phar";

  private PharNativeFileCreator() {
  }

  @Nullable
  static PharFile createPharFile(@NotNull File file) throws PharParseException {
    final RandomAccessFile raFile;
    try {
      raFile = new RandomAccessFile(file, "r");
    } catch (FileNotFoundException e) {
      throw new PharParseException("File '" + file.getPath() + "' not found", e);
    }
    final String path = file.getPath(); // use in exception to display to user
    try {
      // Leaves the file pointer just after the four manifest-length bytes, so every later read
      // continues from there.
      final Pair<PharNativeEntry, byte[]> pair = readStubAndGetBytesForManifestLength(file, raFile);
      final byte[] fourBytesForManifestLength = pair.getSecond();
      long manifestOffset;
      try {
        // Taken after the length field has been consumed, so it marks the first byte that
        // manifestLengthInBytes counts.
        manifestOffset = raFile.getFilePointer();
      } catch (IOException e) {
        LOG.warn(e);
        throw new PharParseException("Failed to read manifest of file '" + file.getPath() + "'", e);
      }
      PharFile.Builder builder = new PharFile.Builder();
      final long manifestLengthInBytes = fourBytesToInt(fourBytesForManifestLength);
      if (manifestLengthInBytes > MAX_MANIFEST_LENGTH_IN_BYTES) {
        throw new PharParseException("Manifest of '" + path + "' is too long: " + manifestLengthInBytes
                                   + "bytes, max " + MAX_MANIFEST_LENGTH_IN_BYTES);
      }
      // The header fields follow the manifest length in this fixed order; reordering these reads
      // would misalign every later field.
      long numberOfFiles = readLongInFourBytes(raFile, "number of files", path);
      byte[] apiVersionBytes = readBytes(raFile, 2, "api version of manifest", path);
      builder.setApiVersion(apiVersionBytes);
      byte[] pharFlagsBytes = readBytes(raFile, 4, "global bitmapped flags", path);
      builder.setFlags(pharFlagsBytes);
      byte[] pharAliasBytes = readLengthAndBytes(raFile, "alias", path, MAX_STRING_LENGTH_IN_BYTES);
      String alias = getString(pharAliasBytes);
      builder.setAlias(alias);
      byte[] pharMetadataBytes = readLengthAndBytes(raFile, "global metadata", path, TEN_MEGABYTES_IN_BYTES);
      String metadata = getString(pharMetadataBytes);
      builder.setMetadata(metadata);
      // Example: a manifestOffset of 100 and a manifest length of 50 put the first entry's data at
      // 150; an entry with compressed size 20 then moves the next one to 170.
      long fileOffset = manifestOffset + manifestLengthInBytes; // file contents start right after the manifest
      // we start with listing entries in archive, then add files
      List<PharEntry> entries = new ArrayList<PharEntry>();
      // add magic entries
      entries.add(createMagicDirectory());
      // The stub entry built while scanning; together with the magic directory it comes before the
      // manifest's entries, so the list ends with numberOfFiles + 2 items.
      entries.add(pair.getFirst());
      // numberOfFiles is unsigned, up to 4294967295. Each pass consumes one variable-length
      // record, so a count larger than the records present ends in a PharParseException from a
      // failed read.
      for (int filesParsed = 0; filesParsed < numberOfFiles; filesParsed++) {
        PharNativeEntry.NativeBuilder entryNativeBuilder = new PharNativeEntry.NativeBuilder();
        byte[] fileNameBytes = readLengthAndBytes(raFile, "entry file name", path, MAX_STRING_LENGTH_IN_BYTES);
        String fileName = getString(fileNameBytes);
        entryNativeBuilder.setFileName(fileName);
        // Entry-level errors name the entry as "archive:name", so the user sees which entry
        // failed.
        final String entryPath = path + ":" + fileName;

        long uncompressedFileSizeInBytes = readLongInFourBytes(raFile, "uncompressed entry file size", entryPath);
        entryNativeBuilder.setUncompressedFileSizeInBytes(uncompressedFileSizeInBytes);

        long unixTimeStampOfFile = readLongInFourBytes(raFile, "unix time stamp", entryPath);
        entryNativeBuilder.setUnixTimeStampOfFile(unixTimeStampOfFile);

        long compressedFileSizeInBytes = readLongInFourBytes(raFile, "compressed entry file size", entryPath);
        entryNativeBuilder.setCompressedFileSizeInBytes(compressedFileSizeInBytes);

        long crc32ChecksumOfUncompressedFileContents = readLongInFourBytes(raFile, "CRC32 checksum", entryPath);
        entryNativeBuilder.setCrc32OfUncompressed(crc32ChecksumOfUncompressedFileContents);

        byte[] fileSpecificFlagsBytes = readBytes(raFile, 4, "bitmapped file-specific flags", entryPath);
        entryNativeBuilder.setBitmappedFlags(fileSpecificFlagsBytes);
        Compression compression = getCompressionForNativeEntry(fileSpecificFlagsBytes);
        entryNativeBuilder.setCompression(compression);

        byte[] fileMetaDataBytes = readLengthAndBytes(raFile, "entry file metadata", entryPath, TEN_MEGABYTES_IN_BYTES);
        entryNativeBuilder.setSerializedMetadata(getString(fileMetaDataBytes));

        entryNativeBuilder.setFileContentOffset(fileOffset);
        PharNativeEntry entry = entryNativeBuilder.buildEntry();
        entries.add(entry);
        // Offsets accumulate compressed sizes because the stored data follows the manifest in
        // entry order, with no gaps between entries.
        fileOffset += compressedFileSizeInBytes;
      }
      // file contents are not read here, only their offsets are recorded
      return builder.buildFile(Format.PHAR, Compression.NONE, entries, file);
    }
    finally {
      // Runs on success and on failure alike; a close error is only logged, so it cannot replace
      // the result or the original exception.
      try {
        raFile.close();
      } catch (IOException e) {
        LOG.warn(e);
      }
    }
  }

  /**
   * The flags are little-endian, so bytes[1] holds bits 8 to 15: 0x10 there is bit 12 (GZ) and
   * 0x20 is bit 13 (BZ). GZ is tested first and wins if both are set, and neither bit gives NONE.
   */
  @NotNull
  private static Compression getCompressionForNativeEntry(byte[] bytes) {
    // 1 << 12 = 4096 (0x00001000)
    if ((bytes[1] & 0x10) == 0x10) {
      return Compression.GZ;
    }
    // 1 << 13 = 8192 (0x00002000)
    else if ((bytes[1] & 0x20) == 0x20) {
      return Compression.BZ;
    }
    else {
      return Compression.NONE;
    }
  }

  // Builds the entry for the reserved magic directory
  private static PharEntry createMagicDirectory() throws PharParseException {
    PharNativeEntry.NativeBuilder entryBuilder = new PharNativeEntry.NativeBuilder();
    // The entry carries only a name ending in "/" and no sizes or offset.
    entryBuilder.setFileName(MAGIC_DIRECTORY + "/");
    entryBuilder.setCompression(Compression.NONE);
    final PharNativeEntry entry = entryBuilder.buildEntry();
    return entry;
  }

  /**
   * Returns the stub entry, whose size counts every byte through the optional close tag, together
   * with the four raw manifest-length bytes. Because the close tag and the line break are
   * optional, each step may read past its own bytes; those extra bytes are carried into the next
   * buffer instead of seeking back.
   */
  @NotNull
  private static Pair<PharNativeEntry, byte[]> readStubAndGetBytesForManifestLength(@NotNull File file, @NotNull RandomAccessFile raFile)
    throws PharParseException {
    PharNativeEntry.NativeBuilder entryBuilder = new PharNativeEntry.NativeBuilder();
    entryBuilder.setFileContentOffset(0);
    entryBuilder.setFileName(MAGIC_DIRECTORY + '/' + STUB_FILE_NAME);
    // lastModified is in milliseconds, and 0 when it is unknown; dividing by 1000 gives whole
    // seconds.
    entryBuilder.setUnixTimeStampOfFile(file.lastModified() / 1000);
    int length = 0;
    int indexInStub = 0;
    try {
      byte currentByte;
      // The loop exits only on a full token match or when readByte throws EOFException at end of
      // file, which becomes a PharParseException below.
      while (true) {
        currentByte = raFile.readByte();
        length++;
        // indexInStub counts consecutive matched token bytes and falls back to 0 on a mismatch.
        // Example: for a file starting "<?php __HALT_COMPILER();", length is 24 when the loop
        // stops.
        if (currentByte == STUB_END[indexInStub]) {
          if (indexInStub < STUB_END.length) {
            indexInStub++;
          }
          if (indexInStub == STUB_END.length) {
            break;
          }
        }
        else {
          indexInStub = 0;
        }
      }
    } catch (IOException e) {
      LOG.warn(e);
      throw new PharParseException("Failed to find stub end of file '" + file.getPath() + "'", e);
    }
    if (indexInStub != STUB_END.length) {
      throw new PharParseException("Failed to find stub end of file '" + file.getPath() + "'");
    }

    // read PHP close tag
    byte[] nextThreeBytes = new byte[3]; // ?>
    byte[] end = " ?>".getBytes();
    byte[] fourBytesForManifestLength;
    try {
      raFile.readFully(nextThreeBytes);
      // may be one of: "?>", " ?>", or no close tag
      final int terminalStatementEndOffset;
      // Example: " ?>" adds 3. "?>\n" adds 2 and leaves "\n" as one byte already read. Anything
      // else adds 0 and keeps all three bytes for the next step.
      if (nextThreeBytes[0] == end[0] && nextThreeBytes[1] == end[1] && nextThreeBytes[2] == end[2]) {
        terminalStatementEndOffset = 3;
      }
      else if (nextThreeBytes[0] == end[1] && nextThreeBytes[1] == end[2]) {
        terminalStatementEndOffset = 2;
      }
      else {
        terminalStatementEndOffset = 0;
      }
      length += terminalStatementEndOffset;
      entryBuilder.setCompressedFileSizeInBytes(length);
      entryBuilder.setUncompressedFileSizeInBytes(length);

      // read newline and 4 bytes of manifest size
      byte[] fourBytesAfterTerminalExpression = new byte[4];
      // Bytes read past the close tag move to the front of the four-byte buffer, and only the
      // shortfall is read from the file.
      int alreadyReadAfterTerminalOffset = nextThreeBytes.length - terminalStatementEndOffset;
      System.arraycopy(nextThreeBytes, terminalStatementEndOffset, fourBytesAfterTerminalExpression, 0, alreadyReadAfterTerminalOffset);
      if (alreadyReadAfterTerminalOffset < fourBytesAfterTerminalExpression.length) {
        raFile.readFully(fourBytesAfterTerminalExpression,
                         alreadyReadAfterTerminalOffset,
                         fourBytesAfterTerminalExpression.length - alreadyReadAfterTerminalOffset);
      }

      // skip LF, CR or CRLF after terminal expression
      final int manifestLengthOffset;
      // CRLF skips 2 bytes, a lone CR or an LF skips 1, and anything else skips 0. For example, "
      // ?>\r\n" leaves "\r\n" plus two length bytes in the buffer, so 2 more bytes are read.
      if (fourBytesAfterTerminalExpression[0] == CR && fourBytesAfterTerminalExpression[1] == LF) {
        manifestLengthOffset = 2;
      }
      else if (fourBytesAfterTerminalExpression[0] == CR && fourBytesAfterTerminalExpression[1] != LF) {
        manifestLengthOffset = 1;
      }
      else if (fourBytesAfterTerminalExpression[0] == LF) {
        manifestLengthOffset = 1;
      }
      else {
        manifestLengthOffset = 0;
      }

      fourBytesForManifestLength = new byte[4];
      int alreadyReadManifestLengthOffset = fourBytesAfterTerminalExpression.length - manifestLengthOffset;
      System.arraycopy(fourBytesAfterTerminalExpression,
                       manifestLengthOffset,
                       fourBytesForManifestLength,
                       0,
                       alreadyReadManifestLengthOffset);
      if (alreadyReadManifestLengthOffset < fourBytesForManifestLength.length) {
        raFile.readFully(fourBytesForManifestLength, alreadyReadManifestLengthOffset,
                         fourBytesAfterTerminalExpression.length - alreadyReadManifestLengthOffset);
      }
    } catch (IOException e) {
      LOG.warn(e);
      throw new PharParseException("Failed to read manifest length of '" + file.getPath() + "'");
    }
    entryBuilder.setCompression(Compression.NONE);
    final PharNativeEntry entry = entryBuilder.buildEntry();
    return Pair.create(entry, fourBytesForManifestLength);
  }

  /**
   * Reads four bytes as an unsigned little-endian value; a read cut short by end of file raises
   * PharParseException naming dataName.
   */
  private static long readLongInFourBytes(RandomAccessFile raFile, @Nls String dataName, @NonNls String path) throws PharParseException {
    byte[] bytes = new byte[4];
    try {
      raFile.readFully(bytes);
    } catch (IOException e) {
      LOG.warn(e);
      throw new PharParseException("Failed to read " + dataName + " in '" + path + "'", e);
    }
    return fourBytesToInt(bytes);
  }

  private static byte[] readBytes(RandomAccessFile raFile, int number, @Nls String dataName, @NonNls String path) throws PharParseException {
    byte[] result = new byte[number];
    try {
      raFile.readFully(result);
    } catch (IOException e) {
      LOG.warn(e);
      throw new PharParseException("Failed to read " + dataName + " in '" + path + "'", e);
    }
    return result;
  }

  /**
   * Reads a four-byte length, then exactly that many bytes. The length is checked against
   * maxLength before the array is allocated, and a zero length yields an empty array.
   */
  private static byte[] readLengthAndBytes(RandomAccessFile raFile, @Nls String dataName, @NonNls String path, long maxLength)
    throws PharParseException {
    long length = readLongInFourBytes(raFile, "length of " + dataName, path);
    if (length > maxLength) {
      throw new PharParseException(dataName + " of '" + path + "' is too long: "
                                 + length + "bytes, max " + maxLength);
    }
    byte[] result = new byte[(int) length];
    try {
      raFile.readFully(result);
    } catch (IOException e) {
      LOG.warn(e);
      throw new PharParseException("Failed to read " + dataName + " in '" + path + "'", e);
    }
    return result;
  }

  /**
   * Decodes with the platform default charset.
   */
  private static String getString(byte[] bytes) {
    return new String(bytes);
  }

  /**
   * Builds the value from bytes[3] down to bytes[0], masking each with 0xFF so sign bits don't
   * spread. For example, {0x10, 0x00, 0x01, 0x00} gives 0x00010010 = 65552; results range from 0
   * to 4294967295.
   */
  private static long fourBytesToInt(byte[] bytes) {
    // LSB is first
    long result = 0;

    result |= (bytes[3] & 0xFF);
    result <<= 8;
    result |= (bytes[2] & 0xFF);
    result <<= 8;
    result |= (bytes[1] & 0xFF);
    result <<= 8;
    result |= (bytes[0] & 0xFF);

    return result;
  }
}
