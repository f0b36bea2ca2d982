/*
 * Indexes a PHAR archive and reads its entries. createEntriesMap makes one pass over the stream
 * that myCompression decodes. It finds the end of the stub at its halt marker, parses the manifest
 * header and optional metadata, and reads each file record. It then checks for a trailing
 * signature. Each part becomes an entry under ".phar/" or under its own path, with an offset into
 * that decoded stream. readContentsFromStream later skips to that offset in the stream the base
 * class supplies and unpacks the entry with its own compression format. MyInputStream supplies
 * little-endian integer reads, exact skips and rewindable lookahead for the parsing.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.vfs.impl.ArchiveHandler;
import com.intellij.util.ArrayUtil;

import gnu.trove.THashMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class PharHandler extends PharHandlerBase {

  private static final String STUB_END = "__HALT_COMPILER();";
  private static final String STUB_NAME = ".phar/stub.php";
  private static final String META_NAME = ".phar/.metadata.bin";
  private static final String SIGN_NAME = ".phar/signature.bin";
  /**
   * The last four bytes of a signature block must equal this marker for the signature entry to be
   * listed.
   */
  private static final byte[] SIGN_MAGIC = new byte[]{'G', 'B', 'M', 'B'};

  /**
   * Records where an entry's packed bytes start (offset), how many there are (rawLength) and how
   * to unpack them; length holds the unpacked size.
   */
  private static class PharEntryInfo extends ArchiveHandler.EntryInfo {
    private final long offset;
    private final long rawLength;
    private final PharCompression format;

    private PharEntryInfo(final ArchiveHandler.EntryInfo parent, final CharSequence shortName, final long length, final long timestamp, final long offset, final long rawLength, final PharCompression fmt) {
      super(shortName, false, length, timestamp, parent);
      this.offset = offset;
      this.rawLength = rawLength;
      this.format = fmt;
    }
  }

  public PharHandler(@NotNull final String path, @NotNull final PharCompression compression) {
    super(path, compression);
  }

  @Override
  @NotNull
  protected Map<String, ArchiveHandler.EntryInfo> createEntriesMap() throws IOException {
    final Map<String, ArchiveHandler.EntryInfo> map = new THashMap<>();
    map.put("", createRootEntry());

    final File file = getFile();
    // The whole scan shares one buffered stream, so every offset recorded below is a position in
    // the decoded stream, not in the raw file on disk.
    try (final MyInputStream in = new MyInputStream(myCompression.wrapStream(new FileInputStream(file)))) {
      final long stubLen = readStub(in);
      final long timestamp = file.lastModified();
      getOrCreate(map, STUB_NAME, stubLen, timestamp, 0, stubLen, 0);

      // The array holds the total manifest length including its 4-byte length field, the file
      // count, the metadata offset relative to the stub end, and the metadata length.
      final long[] mfst = readManifest(in);
      if (mfst[3] > 0) {
        getOrCreate(map, META_NAME, mfst[3], timestamp, stubLen + mfst[2], mfst[3], 0);
      }

      // File data starts right after stub and manifest, and entries are laid out back to back in
      // manifest order, so each entry's offset is the previous offset plus its packed size.
      long offset = stubLen + mfst[0];
      for (int i = 0; i < mfst[1]; ++i) {
        final long nameLen = in.readInt();
        // Names of zero bytes or more than 4096 bytes fail the whole archive, so a corrupt record
        // cannot trigger a huge allocation.
        if (nameLen > 0 && nameLen <= 4096) {
          final byte[] nameBytes = FileUtil.loadBytes(in, (int)nameLen);
          final String name = FileUtilRt.toSystemIndependentName(new String(nameBytes, Charset.defaultCharset()));
          final long fullSize = in.readInt();
          final long fileTime = in.readInt();
          final long packedSize = in.readInt();
          // Four bytes between the packed size and the flags are skipped unread; the per-entry
          // metadata is skipped the same way two lines later.
          in.forward(4);
          final long flags = in.readInt();
          final long metaLen = in.readInt();
          in.forward(metaLen);
          // PHAR stores seconds, while entries use milliseconds. The offset advances even when a
          // duplicate name leaves the first entry in place.
          getOrCreate(map, name, fullSize, fileTime * 1000, offset, packedSize, flags);
          offset += packedSize;
        } else {
          throw new IOException("Invalid file name length");
        }
      }

      // After the manifest the stream sits at stubLen + mfst[0], so skipping the total packed size
      // lands at the end of the file data. Example: stub 100, manifest 200, packed sizes 50 and 30
      // give offset 380, and the skip is 80.
      in.forward(offset - stubLen - mfst[0]);
      final byte[] buffer = new byte[256];
      final int read = in.read(buffer);
      // A signature entry is added only when more than 20 bytes follow the data and the final four
      // read bytes are the magic; its length is whatever count read returned.
      if (read > 20 && endsWith(buffer, read - SIGN_MAGIC.length, SIGN_MAGIC)) {
        getOrCreate(map, SIGN_NAME, read, timestamp, offset, read, 0);
      }
    }

    return map;
  }

  /**
   * Names ending in "/" go through the inherited two-argument getOrCreate with the slash removed
   * and keep no size, offset or compression. For other names the first entry stored under a name
   * wins, and missing parents are created through splitPath.
   */
  private ArchiveHandler.EntryInfo getOrCreate(final Map<String, ArchiveHandler.EntryInfo> map, String entryName, final long length, final long timestamp, final long offset, final long packedSize, final long flags) {
    if (entryName.endsWith("/")) {
      entryName = entryName.substring(0, entryName.length() - 1);
      return getOrCreate(map, entryName);
    }

    ArchiveHandler.EntryInfo entry = map.get(entryName);
    if (entry == null) {
      final Pair<String, String> path = splitPath(entryName);
      final ArchiveHandler.EntryInfo parent = getOrCreate(map, path.first);
      entry = new PharEntryInfo(parent, path.second, length, timestamp, offset, packedSize, PharCompression.fromFlags(flags));
      map.put(entryName, entry);
    }
    return entry;
  }

  /**
   * Returns the stub size in bytes: the bytes before the marker plus the marker itself, plus an
   * optional closing tag and line break. Example: marker at byte 10 followed by " ?>\r\n" gives 10
   * + 18 + 3 + 2 = 33.
   */
  private static long readStub(final MyInputStream in) throws IOException {
    long length = 0;

    boolean found = false;
    // The marker is searched for byte by byte within the first 1 MiB. Failing to find it there, or
    // reaching end of stream first, raises an IOException.
    while (length < 1024 * 1024) {
      if (in.matches(STUB_END)) {
        length += STUB_END.length();
        found = true;
        break;
      } else if (in.skip(1) != 1) {
        found = false;
        break;
      }
      ++length;
    }

    if (!found) {
      throw new IOException("Stub end marker missing");
    }

    if (in.matches(" ?>") || in.matches("\n?>")) {
      length += 3;
    }

    if (in.matches("\r\n")) {
      length += 2;
    } else if (in.matches("\n")) {
      length += 1;
    }

    return length;
  }

  /**
   * The manifest length field does not count itself, so headerLen + 4 is the distance from the
   * stub end to the first file's data.
   */
  private static long[] readManifest(final MyInputStream in) throws IOException {
    final long headerLen = in.readInt();
    if (headerLen < 18 || headerLen > 1024 * 1024) throw new IOException("Invalid manifest size");
    final long filesCount = in.readInt();
    in.forward(6);
    final long aliasLen = in.readInt();
    in.forward(aliasLen);
    final long metaLen = in.readInt();
    // 18 covers the length, count, six skipped bytes and alias length fields, and 4 more covers
    // the metadata length field, so this points at the metadata bytes.
    final long metaOffset = 18 + aliasLen + 4;
    in.forward(metaLen);
    // The header must at least cover 24 bytes per file record plus alias and metadata. For
    // example, two files with no alias or metadata need headerLen >= 66.
    if (headerLen < 18 + filesCount * 24 + aliasLen + metaLen) throw new IOException("Invalid manifest size");
    return new long[]{headerLen + 4, filesCount, metaOffset, metaLen};
  }

  /**
   * Returns whether the value occurs at the given offset within the buffer.
   */
  private static boolean endsWith(final byte[] buffer, final int offset, final byte[] value) {
    // Out-of-range positions return false instead of throwing, which covers reads shorter than the
    // magic.
    if (offset < 0 || offset + value.length > buffer.length) {
      return false;
    }
    for (int i = 0; i < value.length; ++i) {
      if (buffer[offset + i] != value[i]) {
        return false;
      }
    }
    return true;
  }

  @Override
  @NotNull
  protected byte[] readContentsFromStream(@NotNull final String relativePath, @NotNull final InputStream inputStream) throws IOException {
    // The stream is positioned at the decoded archive start, the same coordinate system as the
    // offsets recorded while indexing.
    final ArchiveHandler.EntryInfo entry = getEntryInfo(relativePath);
    if (entry instanceof PharEntryInfo) {
      try (final BufferedInputStream in = new BufferedInputStream(inputStream)) {
        final long offset = ((PharEntryInfo)entry).offset;
        // A short skip means the archive is shorter than the index expects; an empty array is
        // returned instead of throwing.
        if (in.skip(offset) != offset) {
          return ArrayUtil.EMPTY_BYTE_ARRAY;
        }
        final long packedSize = ((PharEntryInfo)entry).rawLength;
        // Both sizes are cast to int for array allocation, so values outside 0..Integer.MAX_VALUE
        // yield an empty result.
        if (!isArraySize(packedSize) || !isArraySize(entry.length)) {
          return ArrayUtil.EMPTY_BYTE_ARRAY;
        }
        final byte[] packedData = FileUtil.loadBytes(in, (int)packedSize);
        if (packedData.length != packedSize) {
          return ArrayUtil.EMPTY_BYTE_ARRAY;
        }
        return ((PharEntryInfo)entry).format.unpack(packedData, entry.length);
      }
    } else {
      return ArrayUtil.EMPTY_BYTE_ARRAY;
    }
  }

  private static boolean isArraySize(final long size) {
    return size >= 0 && size <= Integer.MAX_VALUE;
  }

  private static class MyInputStream extends BufferedInputStream {
    public MyInputStream(final InputStream in) {
      super(in);
    }

    // reads a little-endian unsigned 32-bit value
    public long readInt() throws IOException {
      // Values are read as longs so that the shift of b4 by 24 cannot go negative. Example: bytes
      // 01 00 00 80 give 0x80000001 = 2147483649.
      final long b1 = read(), b2 = read(), b3 = read(), b4 = read();
      if (b1 != -1 && b2 != -1 && b3 != -1 && b4 != -1) {
        return b4 << 24 | b3 << 16 | b2 << 8 | b1;
      }
      throw new IOException("Premature end of file");
    }

    /**
     * Loops because one skip call may skip fewer bytes than asked; a skip of zero is treated as
     * end of file. Offsets of zero or below do nothing.
     */
    public void forward(final long offset) throws IOException {
      long left = offset;
      while (left > 0) {
        final long skipped = super.skip(left);
        if (skipped > 0) {
          left -= skipped;
        } else {
          throw new IOException("Premature end of file");
        }
      }
    }

    /**
     * On a match the stream stays just past the string; on a mismatch, including end of stream, it
     * is reset to where it was. This is why readStub can probe alternatives one after another.
     */
    public boolean matches(final String value) throws IOException {
      mark(value.length());
      for (int i = 0; i < value.length(); ++i) {
        if (read() != value.charAt(i)) {
          reset();
          return false;
        }
      }
      return true;
    }
  }
}
