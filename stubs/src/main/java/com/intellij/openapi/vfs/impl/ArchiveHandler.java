// Stand-in for the IDE platform's ArchiveHandler: reads the entry tree and contents of one archive file.
package com.intellij.openapi.vfs.impl;

import com.intellij.openapi.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the entry map once, from createEntriesMap, and keeps it until dispose; a read failure
 * leaves an empty map. getOrCreate adds missing parent folders up to the root, which must already
 * be in the map under "".
 */
public abstract class ArchiveHandler {
  private final File myPath;
  private volatile Map<String, EntryInfo> myEntries;

  public static class EntryInfo {
    public final EntryInfo parent;
    public final CharSequence shortName;
    public final boolean isDirectory;
    public final long length;
    public final long timestamp;

    public EntryInfo(@NotNull CharSequence shortName, boolean isDirectory, long length, long timestamp, @Nullable EntryInfo parent) {
      this.parent = parent;
      this.shortName = shortName;
      this.isDirectory = isDirectory;
      this.length = length;
      this.timestamp = timestamp;
    }
  }

  protected ArchiveHandler(@NotNull String path) {
    myPath = new File(path);
  }

  @NotNull
  public File getFile() {
    return myPath;
  }

  @Nullable
  public EntryInfo getEntryInfo(@NotNull String relativePath) {
    return getEntriesMap().get(relativePath);
  }

  @NotNull
  protected Map<String, EntryInfo> getEntriesMap() {
    Map<String, EntryInfo> map = myEntries;
    if (map == null) {
      try {
        map = createEntriesMap();
      }
      catch (IOException e) {
        map = new java.util.HashMap<>();
      }
      myEntries = map;
    }
    return map;
  }

  @NotNull
  protected abstract Map<String, EntryInfo> createEntriesMap() throws IOException;

  public abstract byte @NotNull [] contentsToByteArray(@NotNull String relativePath) throws IOException;

  @NotNull
  protected EntryInfo createRootEntry() {
    return new EntryInfo("", true, 0, myPath.lastModified(), null);
  }

  /** Finds or creates the directory entry for a path, with its parents. */
  @NotNull
  protected EntryInfo getOrCreate(@NotNull Map<String, EntryInfo> map, @NotNull String entryName) {
    EntryInfo entry = map.get(entryName);
    if (entry == null) {
      Pair<String, String> path = splitPath(entryName);
      EntryInfo parent = getOrCreate(map, path.first);
      entry = new EntryInfo(path.second, true, 0, -1, parent);
      map.put(entryName, entry);
    }
    return entry;
  }

  /** Splits "a/b/c" (trailing slash dropped) into the parent path "a/b" and the name "c". */
  @NotNull
  protected Pair<String, String> splitPath(@NotNull String entryName) {
    if (entryName.endsWith("/")) entryName = entryName.substring(0, entryName.length() - 1);
    int p = entryName.lastIndexOf('/');
    String parentName = p > 0 ? entryName.substring(0, p) : "";
    String shortName = p > 0 ? entryName.substring(p + 1) : entryName;
    return Pair.create(parentName, shortName);
  }

  public void dispose() {
    myEntries = null;
  }
}
