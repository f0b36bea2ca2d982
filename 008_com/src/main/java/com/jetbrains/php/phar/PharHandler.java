/*
 * Lists the entries of a PHAR archive and reads their bytes, working on the file stream after
 * myCompression has wrapped it. createEntriesMap makes one pass: it finds where the stub ends,
 * parses the little-endian manifest, and records each file's offset and stored length. Those
 * records sit in the data region, which follows the stub and manifest in manifest order. Bytes
 * left after that region become a signature entry. contentsToByteArray later reopens the file,
 * skips to a recorded offset and hands the stored bytes to the entry's own format for unpacking.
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

class PharHandler extends ArchiveHandler {
  /**
   * readStub scans for this marker and counts every byte up to and including it as stub.
   */
  private static final String STUB_END = "__HALT_COMPILER();";
  /**
   * Synthetic names for the stub and the trailing bytes. Because they contain a slash, getOrCreate
   * also creates a ".phar" directory entry as their parent.
   */
  private static final String STUB_NAME = ".phar/stub.php";
  private static final String SIGN_NAME = ".phar/signature.bin";

  private static class PharEntryInfo extends EntryInfo {
    /**
     * Start of this entry's stored bytes, counted from the beginning of the stream after
     * myCompression has wrapped it.
     */
    private final long offset;
    /**
     * Number of stored bytes to read. The inherited length is the size after unpacking, and both
     * are handed to format.unpack.
     */
    private final long rawLength;
    private final PharCompression format;

    private PharEntryInfo(EntryInfo parent, CharSequence shortName, long length, long timestamp,
                          long offset, long rawLength, PharCompression format) {
      super(shortName, false, length, timestamp, parent);
      this.offset = offset;
      this.rawLength = rawLength;
      this.format = format;
    }
  }

  /**
   * Wraps every stream this handler opens, so all offsets are positions in the wrapped stream.
   */
  private final PharCompression myCompression;

  public PharHandler(@NotNull String path, @NotNull PharCompression compression) {
    super(path);
    myCompression = compression;
  }

  @NotNull
  @Override
  protected Map<String, EntryInfo> createEntriesMap() throws IOException {
    Map<String, EntryInfo> map = new THashMap<String, EntryInfo>();
    EntryInfo root = createRootEntry();
    map.put("", root);

    File file = getFile();
    FileInputStream fileStream = new FileInputStream(file);
    BufferedInputStream stream = null;
    // If wrapStream throws, stream stays null and the raw file stream is closed here. Once
    // wrapping succeeds, the finally further down closes the buffered stream instead.
    try {
      stream = new BufferedInputStream(myCompression.wrapStream(fileStream));
    } finally {
      if (stream == null) fileStream.close();
    }
    try {
      long stubLength = readStub(stream);
      getOrCreate(map, STUB_NAME, stubLength, file.lastModified(), 0, stubLength, 0);
      long[] manifest = readManifest(stream);
      // manifest[0] already includes the manifest's 4-byte length field. For example, a 100-byte
      // stub and a manifest length of 200 put the first file's data at 100 + 204 = 304.
      long offset = stubLength + manifest[0];
      for (int i = 0; i < manifest[1]; i++) {
        long nameLength = readInt(stream);
        // Rejects zero, negative or very long names before a buffer is allocated for them.
        if (nameLength <= 0 || nameLength > 4096) throw new IOException("Invalid file name length");
        String entryName = FileUtilRt.toSystemIndependentName(new String(readBytes(stream, nameLength)));

        long length = readInt(stream);
        long timestamp = readInt(stream);
        long rawLength = readInt(stream);
        if (length > Integer.MAX_VALUE || rawLength > Integer.MAX_VALUE) throw new IOException("Invalid file size");
        // Four bytes between the stored length and the flags are skipped unread.
        forward(stream, 4);
        long flags = readInt(stream);
        long metadataLength = readInt(stream);
        forward(stream, metadataLength);

        // The stored timestamp is multiplied by 1000, so it is treated as seconds and converted to
        // milliseconds.
        getOrCreate(map, entryName, length, timestamp * 1000, offset, rawLength, flags);
        // Files are laid out back to back, so each offset is the previous one plus its stored
        // length, even when getOrCreate ignores a duplicate name.
        offset += rawLength;
      }
      // Skips the sum of all stored lengths, so the stream ends up just past the last file's data.
      forward(stream, offset - stubLength - manifest[0]);
      long signLength = 0;
      byte[] tail = new byte[4096];
      // Counts every remaining byte. A signature entry is added only if at least one byte remains.
      for (int n; (n = stream.read(tail)) != -1; ) signLength += n;
      if (signLength > 0) {
        getOrCreate(map, SIGN_NAME, signLength, file.lastModified(), offset, signLength, 0);
      }
    } finally {
      stream.close();
    }
    return map;
  }

  private EntryInfo getOrCreate(Map<String, EntryInfo> map, String entryName, long length, long timestamp,
                                long offset, long compressed, long flags) {
    // A name with a trailing slash is treated as a directory: the slash is stripped and the
    // base-class directory lookup is used, so no PharEntryInfo is made.
    if (entryName.endsWith("/")) {
      entryName = entryName.substring(0, entryName.length() - 1);
      return getOrCreate(map, entryName);
    } else {
      EntryInfo entry = map.get(entryName);
      // For duplicate names the first record wins and later ones are dropped. A missing parent
      // chain is created by getOrCreate(map, path.first).
      if (entry == null) {
        Pair<String,String> path = splitPath(entryName);
        EntryInfo parentEntry = getOrCreate(map, path.first);
        entry = new PharEntryInfo(parentEntry, path.second, length, timestamp, offset, compressed,
                                  PharCompression.fromFlags(flags));
        map.put(entryName, entry);
      }
      return entry;
    }
  }

  /**
   * Returns the stub's byte length, including the marker, an optional closing tag and one line
   * break. The scan tries the marker at each byte position and otherwise skips one byte, for at
   * most 1 MiB. For example, a marker found after 10 bytes followed by " ?>\r\n" gives 10 + 18 + 3
   * + 2 = 33.
   */
  private static long readStub(BufferedInputStream stream) throws IOException {
    boolean matched = false;
    long i = 0;
    for (; i < 1024 * 1024; i++) {
      if (matches(stream, STUB_END)) {
        matched = true;
        i += STUB_END.length();
        break;
      } else if (stream.skip(1) != 1) {
        matched = false;
        break;
      }
    }

    if (!matched) throw new IOException("Stub end marker missing");

    // matches consumes the bytes only on success, so each optional suffix is added to the count
    // only when present.
    if (matches(stream, " ?>") || matches(stream, "\n?>")) i += 3;

    if (matches(stream, "\r\n")) i += 2;
    else if (matches(stream, "\n")) i += 1;

    return i;
  }

  /**
   * Returns {manifest length plus its own 4-byte field, number of files} and leaves the stream at
   * the first file record. Six bytes after the file count are skipped unread.
   */
  private static long[] readManifest(BufferedInputStream stream) throws IOException {
    long len = readInt(stream);
    if (len < 18 || len > 1024 * 1024) throw new IOException("Invalid manifest size");

    long numFiles = readInt(stream);
    forward(stream, 6);

    long aliasLength = readInt(stream);
    forward(stream, aliasLength);

    long metadataLength = readInt(stream);
    forward(stream, metadataLength);
    // The declared length must cover 18 fixed bytes, 24 per file, the alias and the metadata. For
    // example, 2 files, a 4-byte alias and no metadata need len ≥ 70.
    if (len < 18 + numFiles * 24 + aliasLength + metadataLength) throw new IOException("Invalid manifest size");

    return new long[]{len + 4, numFiles};
  }

  /**
   * On a mismatch the stream is reset, so nothing is consumed. On a match the sequence's bytes
   * stay consumed. The mark limit equals the sequence length, which is all that is ever read
   * before a reset.
   */
  private static boolean matches(BufferedInputStream stream, String sequence) throws IOException {
    stream.mark(sequence.length());
    for (int i = 0; i < sequence.length(); i++) {
      if (stream.read() != sequence.charAt(i)) {
        stream.reset();
        return false;
      }
    }
    return true;
  }

  /**
   * Reads an unsigned little-endian 32-bit value into a long, so the result is never negative. For
   * example, bytes 01 00 00 00 give 1.
   */
  private static long readInt(BufferedInputStream stream) throws IOException {
    long i0 = stream.read();
    long i1 = stream.read();
    long i2 = stream.read();
    long i3 = stream.read();
    if (i0 == -1 || i1 == -1 || i2 == -1 || i3 == -1) throw new IOException("Premature end of file");
    return (i3 << 24) | (i2 << 16) | (i1 << 8) | i0;
  }

  /**
   * Loops because skip may move fewer bytes than asked. A skip of zero or less counts as end of
   * file. A negative offset skips nothing.
   */
  private static void forward(BufferedInputStream stream, long offset) throws IOException {
    while (offset > 0) {
      long n = stream.skip(offset);
      if (n <= 0) throw new IOException("Premature end of file");
      offset -= n;
    }
  }

  private static byte[] readBytes(BufferedInputStream stream, long length) throws IOException {
    byte[] buf = new byte[(int)length];
    // Any count other than length, including -1 at end of stream, is reported as a premature end.
    if (stream.read(buf) != length) throw new IOException("Premature end of file");
    return buf;
  }

  @NotNull
  @Override
  public byte[] contentsToByteArray(@NotNull String relativePath) throws IOException {
    EntryInfo info = getEntryInfo(relativePath);
    if (info instanceof PharEntryInfo) {
      BufferedInputStream stream = new BufferedInputStream(myCompression.wrapStream(new FileInputStream(getFile())));
      try {
        long offset = ((PharEntryInfo)info).offset;
        if (stream.skip(offset) == offset) {
          long n = ((PharEntryInfo)info).rawLength;
          if (n < 0 || n > Integer.MAX_VALUE || info.length < 0 || info.length > Integer.MAX_VALUE) {
            throw new IOException("Invalid file size");
          }
          byte[] buf = FileUtil.loadBytes(stream, (int)n);
          if (buf.length == n) {
            return ((PharEntryInfo)info).format.unpack(buf, info.length);
          }
        }
      } finally {
        stream.close();
      }
    }
    return ArrayUtil.EMPTY_BYTE_ARRAY;
  }
}
