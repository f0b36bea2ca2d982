/*
 * Indexes tar-based PHAR archives with Commons Compress and reads file contents by offset.
 * createEntriesMap walks the headers of the decoded tar stream. It records each file's size,
 * modification time and the stream position where its data begins, creating missing parent
 * entries. readContentsFromStream, called by the base class with a stream over the decoded
 * archive, skips to that position and loads exactly size bytes. Directories are kept as plain
 * entries and therefore read as empty.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.impl.ArchiveHandler;
import com.intellij.util.ArrayUtil;
import com.intellij.util.text.ByteArrayCharSequence;

import gnu.trove.THashMap;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.jetbrains.annotations.NotNull;

class TarHandler extends PharHandlerBase {

  private static class TarEntryInfo extends ArchiveHandler.EntryInfo {
    /**
     * Position of the first data byte of this entry in the decoded tar stream.
     */
    private final long offset;

    private TarEntryInfo(final ArchiveHandler.EntryInfo parent, final CharSequence shortName, final long length, final long timestamp, final long offset) {
      super(shortName, false, length, timestamp, parent);
      this.offset = offset;
    }
  }

  TarHandler(@NotNull final String path, @NotNull final PharCompression compression) {
    super(path, compression);
  }

  @Override
  @NotNull
  protected Map<String, ArchiveHandler.EntryInfo> createEntriesMap() throws IOException {
    final Map<String, ArchiveHandler.EntryInfo> map = new THashMap<>();
    map.put("", createRootEntry());

    try (final TarArchiveInputStream stream = new TarArchiveInputStream(myCompression.wrapStream(new FileInputStream(getFile())))) {
      TarArchiveEntry entry;
      while ((entry = stream.getNextTarEntry()) != null) {
        // Right after getNextTarEntry the count of bytes read points just past the header, which
        // is where this entry's data begins.
        final long offset = stream.getBytesRead();
        getOrCreate(map, entry, offset);
      }
    }

    return map;
  }

  private ArchiveHandler.EntryInfo getOrCreate(final Map<String, ArchiveHandler.EntryInfo> map, final TarArchiveEntry tarEntry, final long offset) {
    final String entryName = tarEntry.getName();
    // If a name appears twice, the first entry is kept and later ones are ignored.
    ArchiveHandler.EntryInfo entry = map.get(entryName);
    if (entry == null) {
      final Pair<String, String> path = splitPath(entryName);
      final ArchiveHandler.EntryInfo parent = getOrCreate(map, path.first);
      // ASCII names are stored as byte sequences, which may use less memory.
      final CharSequence shortName = ByteArrayCharSequence.convertToBytesIfAsciiString(path.second);
      final boolean isDirectory = tarEntry.isDirectory();
      // Directories get a plain EntryInfo, which fails the TarEntryInfo check when read, so their
      // contents come back empty.
      entry = isDirectory
              ? new ArchiveHandler.EntryInfo(shortName, true, tarEntry.getSize(), tarEntry.getModTime().getTime(), parent)
              : new TarEntryInfo(parent, shortName, tarEntry.getSize(), tarEntry.getModTime().getTime(), offset);
      map.put(entryName, entry);
    }
    return entry;
  }

  @NotNull
  @Override
  protected byte[] readContentsFromStream(@NotNull String relativePath, @NotNull InputStream inputStream) throws IOException {
    final ArchiveHandler.EntryInfo entry = getEntryInfo(relativePath);
    if (entry instanceof TarEntryInfo) {
      try (final BufferedInputStream in = new BufferedInputStream(inputStream)) {
        final long offset = ((TarEntryInfo)entry).offset;
        // A short skip means the archive is shorter than indexed, so an empty array is returned.
        if (in.skip(offset) != offset) {
          return ArrayUtil.EMPTY_BYTE_ARRAY;
        }
        final long size = ((TarEntryInfo)entry).length;
        // The size is cast to int for loadBytes, so values outside the int range give an empty
        // result instead of a failed allocation.
        if (size < 0 || size > Integer.MAX_VALUE) {
          return ArrayUtil.EMPTY_BYTE_ARRAY;
        }
        return FileUtil.loadBytes(in, (int)size);
      }
    } else {
      return ArrayUtil.EMPTY_BYTE_ARRAY;
    }
  }
}
