/*
 * Presents one phar archive on disk as a virtual file tree. The parsed PharFile is cached in a
 * timed reference, and a flat map from relative path to EntryInfo is built from its entries and
 * held under a soft reference. Callers pass virtual files, which are turned into relative paths by
 * cutting off the archive's base path. Existence, listing, directory, timestamp, length, attribute
 * and content queries then read either that map or the PharFile's own entry lookup. markDirty
 * drops both caches and clears the parse-failure flag, so the next query parses the archive again.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileAttributes;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.NewVirtualFile;
import com.intellij.reference.SoftReference;
import com.intellij.util.ArrayUtil;
import com.intellij.util.TimedReference;
import com.jetbrains.php.phar.creators.PharFileCreator;

import gnu.trove.THashMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PharHandler {

  @NonNls private static final Logger LOG = Logger.getInstance(PharHandler.class);
  private static final long DEFAULT_LENGTH = 0L;
  /**
   * Used for parent directories that are created implicitly, and returned by getTimeStamp when no
   * entry matches.
   */
  private static final long DEFAULT_TIMESTAMP = -1;

  /**
   * getPhar parses the archive again whenever this holds null; markDirty clears it.
   */
  protected final TimedReference<PharFile> myPharFile = new TimedReference<>(null);
  /**
   * Set after a parse failure so getPhar stops retrying until markDirty resets it; volatile
   * because getPhar reads it outside the lock.
   */
  private volatile boolean isInvalid = false;

  /**
   * One node of the flattened tree; list finds children by comparing the parent reference by
   * identity, not by name.
   */
  protected static class EntryInfo {
    final boolean isDirectory;
    protected final String shortName;
    final EntryInfo parent;
    final long sizeCompressed;
    final long sizeUncompressed;
    final long lastModified;

    public EntryInfo(String shortName, EntryInfo parent, boolean directory, long sizeCompressed, long sizeUncompressed, long lastModified) {
      this.shortName = shortName;
      this.parent = parent;
      isDirectory = directory;
      this.sizeCompressed = sizeCompressed;
      this.sizeUncompressed = sizeUncompressed;
      this.lastModified = lastModified;
    }
  }

  /**
   * The soft reference may be cleared under memory pressure, in which case initEntries rebuilds
   * the map on the next access.
   */
  private SoftReference<Map<String, EntryInfo>> myRelPathsToEntries = new SoftReference<>(null);
  protected final Object lock = new Object();
  protected final String myBasePath; // absolute path to *.phar file

  public PharHandler(String path) {
    myBasePath = path;
  }

  /**
   * Builds the map under the lock on first use. If the archive cannot be parsed, the empty map is
   * returned without being cached, so later calls try again.
   */
  @NotNull
  protected Map<String, EntryInfo> initEntries() {
    synchronized (lock) {
      Map<String, EntryInfo> entriesMap = myRelPathsToEntries.get();
      if (entriesMap == null) {
        final PharFile phar = getPhar();
        entriesMap = new THashMap<>();
        if (phar != null) {
          // The root goes under the empty key, which is what getRelativePath returns for the
          // archive file itself.
          entriesMap.put("", new EntryInfo("", null, true, phar.getSize(), phar.getSize(), phar.getLastModified()));

          List<? extends PharEntry> pharEntries = phar.entries();
          for (PharEntry entry : pharEntries) {
            final String name = entry.getName();
            final boolean isDirectory = name.endsWith("/");
            // Directory entries lose their trailing slash, so "a/b/" is stored as directory "a/b".
            getOrCreate(isDirectory ? name.substring(0, name.length() - 1) : name, isDirectory, entry.getCompressedSize(), entry.getUncompressedSize(), entry.getTime(), entriesMap);
          }

          myRelPathsToEntries = new SoftReference<>(entriesMap);
        }
      }
      return entriesMap;
    }
  }

  /**
   * Registers a path, recursively creating any missing ancestors as directories with zero sizes
   * and timestamp -1. For "src/lib/X.php" it ensures "src/lib", then "src", and stops at the root
   * "" that initEntries already inserted. An existing entry is returned unchanged, so a directory
   * entry that appears after one of its files keeps the synthesized values.
   */
  private static EntryInfo getOrCreate(final String entryName,
                                       final boolean isDirectory,
                                       long sizeCompressed,
                                       long sizeUncompressed, long lastModified, final Map<String, EntryInfo> map) {
    EntryInfo info = map.get(entryName);
    if (info == null) {
      final int idx = entryName.lastIndexOf('/');
      final String parentEntryName = idx > 0 ? entryName.substring(0, idx) : "";
      final String shortName = idx > 0 ? entryName.substring(idx + 1) : entryName;

      final EntryInfo parentInfo = getOrCreate(parentEntryName, true, DEFAULT_LENGTH, DEFAULT_LENGTH, DEFAULT_TIMESTAMP, map);
      // A trailing "." segment stands for the parent itself: "a/." returns the "a" entry and
      // stores nothing under "a/.".
      if (".".equals(shortName)) {
        return parentInfo;
      }
      info = new EntryInfo(shortName, parentInfo, isDirectory, sizeCompressed, sizeUncompressed, lastModified);
      map.put(entryName, info);
    }

    return info;
  }

  @Nullable
  public PharFile getPhar() {
    PharFile pharFile = myPharFile.get();
    if (pharFile == null && !isInvalid) {
      try {
        pharFile = PharFileCreator.createPharFile(getOriginalFile());
        isInvalid = false;
      } catch (PharParseException e) {
        LOG.warn(e);
        isInvalid = true;
        return null;
      }

      if (pharFile != null) {
        myPharFile.set(pharFile);
      }
    }

    return pharFile;
  }

  protected File getOriginalFile() {
    return new File(myBasePath);
  }

  /**
   * Resets both caches and the failure flag under the lock, then marks the archive's root in the
   * phar file system dirty and returns it so the caller can refresh it.
   */
  @Nullable
  public VirtualFile markDirty() {
    synchronized (lock) {
      myRelPathsToEntries = new SoftReference<>(null);
      myPharFile.set(null);
      isInvalid = false;
      final NewVirtualFile root = (NewVirtualFile)PharFileSystem.getInstance().findFileByPath(myBasePath);
      if (root != null) {
        root.markDirty();
        return root;
      }
    }

    return null;
  }

  public void refreshLocalFileForPhar() {
    final NewVirtualFile localPharFile = (NewVirtualFile)LocalFileSystem.getInstance().refreshAndFindFileByPath(myBasePath);
    if (localPharFile != null) {
      localPharFile.markDirty();
    }
  }

  /**
   * The archive root exists when the file on disk does; deeper files need an entry in the map.
   */
  public boolean exists(@NotNull final VirtualFile file) {
    if (file.getParent() == null) {
      return getOriginalFile().exists();
    }

    return getEntryInfo(file) != null;
  }

  @NotNull
  public String[] list(@NotNull final VirtualFile file) {
    synchronized (lock) {
      final EntryInfo parentEntry = getEntryInfo(file);
      final Set<String> names = new HashSet<>();
      for (EntryInfo info : getEntriesMap().values()) {
        if (info.parent == parentEntry) {
          names.add(info.shortName);
        }
      }
      return ArrayUtil.toStringArray(names);
    }
  }

  protected EntryInfo getEntryInfo(VirtualFile file) {
    synchronized (lock) {
      final String parentPath = getRelativePath(file);
      return getEntryInfo(parentPath);
    }
  }

  public EntryInfo getEntryInfo(String parentPath) {
    return getEntriesMap().get(parentPath);
  }

  protected Map<String, EntryInfo> getEntriesMap() {
    return initEntries();
  }

  /**
   * Expects the file path to start with the base path. With base "/x/lib.phar",
   * "/x/lib.phar/src/A.php" becomes "src/A.php" and the root becomes "".
   */
  private String getRelativePath(final VirtualFile file) {
    final String path = file.getPath().substring(
      this.myBasePath.length()
    );

    return path.startsWith("/") ? path.substring(1) : path;
  }

  public boolean isDirectory(@NotNull final VirtualFile file) {
    if (file.getParent() == null) {
      return true;
    }
    synchronized (lock) {
      final String path = getRelativePath(file);
      EntryInfo info = getEntryInfo(path);
      // Paths missing from the map are also reported as directories, not only the root.
      return info == null || info.isDirectory;
    }
  }

  @Nullable
  private PharEntry convertToEntry(final VirtualFile file) {
    String path = getRelativePath(file);
    final PharFile phar = getPhar();
    return phar != null ? phar.getEntry(path) : null;
  }

  public long getTimeStamp(@NotNull final VirtualFile file) {
    if (file.getParent() == null) {
      // The root's timestamp is the modification time of the file on disk.
      return getOriginalFile().lastModified();
    }

    synchronized (lock) {
      PharEntry entry = convertToEntry(file);
      return entry != null ? entry.getTime() : DEFAULT_TIMESTAMP;
    }
  }

  @NotNull
  public byte[] contentsToByteArray(@NotNull final VirtualFile file) throws IOException {
    synchronized (lock) {
      PharEntry entry = convertToEntry(file);
      if (entry == null) {
        // A path with no entry in the archive reads as empty content rather than an error.
        return new byte[0];
      }

      final PharFile phar = getPhar();
      assert phar != null : file;
      return phar.getBytes(entry);
    }
  }

  @NotNull
  public InputStream getInputStream(@NotNull final VirtualFile file) throws IOException {
    byte[] bytes = contentsToByteArray(file);
    return new ByteArrayInputStream(bytes);
  }

  public long getLength(@NotNull final VirtualFile file) {
    synchronized (lock) {
      PharEntry entry = convertToEntry(file);
      // Reports the uncompressed size, or 0 when the path has no entry.
      return entry != null ? entry.getUncompressedSize() : DEFAULT_LENGTH;
    }
  }

  @Nullable
  public FileAttributes getAttributes(final VirtualFile file) {
    synchronized (lock) {
      final EntryInfo entryInfo = getEntryInfo(getRelativePath(file));
      if (entryInfo == null) {
        return null;
      }
      return new FileAttributes(entryInfo.isDirectory, false, false, false, entryInfo.sizeUncompressed, entryInfo.lastModified, false);
    }
  }
}
