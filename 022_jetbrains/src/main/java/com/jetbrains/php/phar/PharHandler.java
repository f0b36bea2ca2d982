/*
 * Builds a read-only view of a PHP phar archive from one pass over the file, then serves each
 * entry's bytes on demand. createEntriesMap wraps the file in the configured whole-file
 * decompression and measures the stub. It then reads the manifest and records, for each entry,
 * where its packed bytes start, how many there are and how they are compressed; whatever follows
 * the last entry becomes the signature entry. contentsToByteArray reopens the file with the same
 * wrapping, skips to the recorded offset and unpacks. The small readers share one
 * BufferedInputStream and each advances it, so their call order must follow the archive layout.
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
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of archive handler for PHP's PHAR archives. PHAR stub and signature, if exist, are mapped to virtual files under the
 * .phar/ directory.
 */
class PharHandler extends ArchiveHandler {
  private static final String STUB_END = "__HALT_COMPILER();";
  private static final String STUB_NAME = ".phar/stub.php";
  private static final String SIGN_NAME = ".phar/signature.bin";

  /**
   * Applied to the whole file by both places that open it, so every recorded offset is a position
   * in the unwrapped data rather than in the file on disk.
   */
  private final PharCompression myCompression;

  public PharHandler(@NotNull String path, @NotNull PharCompression compression) {
    super(path);
    myCompression = compression;
  }

  @NotNull
  @Override
  protected Map<String, EntryInfo> createEntriesMap() throws IOException {
    Map<String, EntryInfo> tree = new THashMap<String, EntryInfo>();
    tree.put("", createRootEntry());

    File file = getFile();
    BufferedInputStream stream = new BufferedInputStream(myCompression.wrapStream(new FileInputStream(file)));
    try {
      // The stub becomes an entry at offset 0 spanning exactly stubLen bytes, with flags 0 and the
      // archive file's own modification time.
      long stubLen = readStub(stream);
      getOrCreate(tree, STUB_NAME, stubLen, file.lastModified(), 0, stubLen, 0);

      long manifest[] = readManifest(stream);
      // Entry data starts right after the manifest, and entries follow back to back in manifest
      // order. With a 100-byte stub and a manifest size field of 50 (54 with the field itself),
      // the first entry starts at 154, and one of 30 packed bytes moves the next to 184.
      long pos = stubLen + manifest[0];
      for (int i = 0; i < manifest[1]; ++i) {
        long nameLen = readInt(stream);
        // Names must be 1 to 4096 bytes long, which also bounds the buffer readBytes allocates.
        if (nameLen <= 0 || nameLen > 4096) throw new IOException("Invalid file name length");
        String name = FileUtilRt.toSystemIndependentName(new String(readBytes(stream, nameLen)));
        long size = readInt(stream);
        long timestamp = readInt(stream);
        long compressedSize = readInt(stream);
        // Skips four bytes of each record that this handler does not use; the metadata skipped
        // below likewise matters only for its length.
        forward(stream, 4);
        long flags = readInt(stream);
        long metaLen = readInt(stream);
        forward(stream, metaLen);
        // Archive timestamps are in seconds and are scaled to milliseconds to match lastModified.
        // pos advances even when a repeated name keeps its earlier entry.
        getOrCreate(tree, name, size, timestamp * 1000, pos, compressedSize, flags);
        pos += compressedSize;
      }
      // After the manifest the stream sits at the first entry's data, and this difference equals
      // the sum of packed sizes, so all entry data is skipped and the stream stops at the
      // signature.
      forward(stream, pos - stubLen - manifest[0]);

      // Counts what remains by reading it to the end: a skip on a plain file stream goes past its
      // end and never reports it.
      long signLen = 0;
      while (stream.read() != -1) {
        signLen++;
      }
      // An archive that ends exactly after its last entry gets no signature entry.
      if (signLen > 0) {
        getOrCreate(tree, SIGN_NAME, signLen, file.lastModified(), pos, signLen, 0);
      }
    }
    finally {
      stream.close();
    }

    return tree;
  }

  @SuppressWarnings("SimplifiableIfStatement")
  private EntryInfo getOrCreate(Map<String, EntryInfo> map, String entryName, long length, long timestamp, long offset, long packedSize, long flags) {
    // A name ending in "/" is a directory record: the slash is dropped and the overload without
    // size data is used, so no PharEntryInfo is made and contentsToByteArray returns an empty
    // array for it.
    if (entryName.endsWith("/")) {
      entryName = entryName.substring(0, entryName.length() - 1);
      return getOrCreate(map, entryName);
    }
    EntryInfo entry = map.get(entryName);
    // An existing entry is returned unchanged, so a repeated name keeps its first offset and
    // sizes. Missing parents are created first by recursing on the parent path from splitPath.
    if (entry == null) {
      Pair<String, String> path = splitPath(entryName);
      EntryInfo parentEntry = getOrCreate(map, path.first);
      entry = new PharEntryInfo(parentEntry, path.second, length, timestamp, offset, packedSize, PharCompression.fromFlags(flags));
      map.put(entryName, entry);
    }

    return entry;
  }

  /**
   * Holds what contentsToByteArray needs to read one entry: its start in the unwrapped stream, how
   * many packed bytes to read, and the compression taken from the entry flags. The length passed
   * to the base class is the unpacked size.
   */
  private static class PharEntryInfo extends EntryInfo {
    private final long offset;
    private final long rawLength;
    private final PharCompression format;

    @SuppressWarnings("SameParameterValue")
    public PharEntryInfo(EntryInfo parent, String shortName, long length, long timestamp, long offset, long rawLength, PharCompression fmt) {
      super(parent, shortName, false, length, timestamp);
      this.offset = offset;
      this.rawLength = rawLength;
      this.format = fmt;
    }
  }

  /**
   * Returns the stub length by testing for the end marker at each position, up to 1 << 20
   * positions. The count includes the marker's 18 characters, an optional three-byte closing tag
   * and an optional line break. A marker after 100 bytes followed by " ?>" and "\r\n" gives 100 +
   * 18 + 3 + 2 = 123, with the stream left just past the stub.
   */
  private static long readStub(BufferedInputStream stream) throws IOException {
    boolean found = false;
    long length = 0;
    for (; length < (1 << 20); ++length) {
      if (matches(stream, STUB_END)) {
        found = true;
        length += STUB_END.length();
        break;
      }
      if (stream.skip(1) != 1) {
        found = false;
        break;
      }
    }
    if (!found) {
      throw new IOException("Stub end marker missing");
    }
    if (matches(stream, " ?>") || matches(stream, "\n?>")) {
      length += 3;
    }
    if (matches(stream, "\r\n")) {
      length += 2;
    } else if (matches(stream, "\n")) {
      length += 1;
    }
    return length;
  }

  /**
   * Reads the manifest header and leaves the stream at the first entry record. It returns the
   * bytes from stub end to entry data and the entry count; 4 is added because the size field
   * excludes its own four bytes. The size must cover 18 bytes, plus 24 per entry, plus alias and
   * metadata, so 3 entries with neither need at least 90.
   */
  private static long[] readManifest(BufferedInputStream stream) throws IOException {
    long manifestSize = readInt(stream);
    if (manifestSize < 18 || manifestSize > (1 << 20)) {
      throw new IOException("Invalid manifest size");
    }
    long numFiles = readInt(stream);
    // Skips six header bytes that this handler does not use.
    forward(stream, 6);
    long aliasSize = readInt(stream);
    forward(stream, aliasSize);
    long metaSize = readInt(stream);
    forward(stream, metaSize);
    if (manifestSize < 18 + numFiles * 24 + aliasSize + metaSize) {
      throw new IOException("Invalid manifest size");
    }
    return new long[]{manifestSize + 4, numFiles};
  }

  /**
   * Consumes the sequence only on a full match; on a mismatch, reset returns to the mark so the
   * caller can test the same position again. The mark limit equals the sequence length, the most
   * read before a reset. End of stream reads as -1, which matches no character.
   */
  private static boolean matches(BufferedInputStream stream, String sequence) throws IOException {
    stream.mark(sequence.length());
    for (int i = 0; i < sequence.length(); ++i) {
      if (stream.read() != sequence.charAt(i)) {
        stream.reset();
        return false;
      }
    }
    return true;
  }

  /**
   * Little-endian unsigned 32-bit read: bytes 0x01 0x02 0x00 0x00 give 0x0201, that is 513. Held
   * in a long, so a set top bit does not make the value negative.
   */
  private static long readInt(BufferedInputStream stream) throws IOException {
    long b1 = stream.read(), b2 = stream.read(), b3 = stream.read(), b4 = stream.read();
    if (b1 == -1 || b2 == -1 || b3 == -1 || b4 == -1) throw new IOException("Premature end of file");
    return b4 << 24 | b3 << 16 | b2 << 8 | b1;
  }

  /**
   * Loops because skip may move fewer bytes than asked; a skip of zero or less counts as end of
   * file, so the loop cannot spin.
   */
  private static void forward(BufferedInputStream stream, long offset) throws IOException {
    while (offset > 0) {
      long n = stream.skip(offset);
      if (n <= 0) {
        throw new IOException("Premature end of file");
      }
      offset -= n;
    }
  }

  /**
   * A single read returning fewer bytes than requested is treated as end of file.
   */
  private static byte[] readBytes(BufferedInputStream stream, long len) throws IOException {
    byte[] buf = new byte[(int) len];
    if (stream.read(buf) != len) throw new IOException("Premature end of file");
    return buf;
  }

  @NotNull
  @Override
  public byte[] contentsToByteArray(@NotNull String relativePath) throws IOException {
    // Only PharEntryInfo entries carry data, so the root, directories and unknown paths yield an
    // empty array. Each call opens a fresh stream so the offset counts from the start of the
    // unwrapped file, as in createEntriesMap. A short skip or short read also yields an empty
    // array, not an exception.
    EntryInfo info = getEntryInfo(relativePath);
    if (info instanceof PharEntryInfo) {
      BufferedInputStream stream = new BufferedInputStream(myCompression.wrapStream(new FileInputStream(getFile())));
      try {
        long offset = ((PharEntryInfo)info).offset;
        if (stream.skip(offset) != offset) return ArrayUtil.EMPTY_BYTE_ARRAY;
        long rawLength = ((PharEntryInfo)info).rawLength;
        byte[] content = FileUtil.loadBytes(stream, (int)rawLength);
        if (content.length != rawLength) return ArrayUtil.EMPTY_BYTE_ARRAY;
        return ((PharEntryInfo)info).format.unpack(content, info.length);
      }
      finally {
        stream.close();
      }
    }
    return ArrayUtil.EMPTY_BYTE_ARRAY;
  }
}
