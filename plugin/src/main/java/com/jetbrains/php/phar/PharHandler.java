/*
 * Presents one phar archive on disk as a virtual file tree and answers existence, listing,
 * directory, timestamp, length, attribute and content queries for it. The parsed archive sits in a
 * timed reference and a flat map from relative path to entry info sits in a soft reference.
 * getPhar and initEntries rebuild both lazily after they are released, or after markDirty clears
 * them. Every query first turns a virtual file into a relative path by stripping the base path.
 * Most queries run under one shared lock so that the map and the archive are read together.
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

//TODO save original virtual file
public class PharHandler {

    @NonNls
    private static final Logger LOG = Logger.getInstance(PharHandler.class);

    private static final long DEFAULT_LENGTH = 0;
    /**
     * Timestamp for missing entries and for parent directories that getOrCreate creates before, or
     * without, their own entry.
     */
    private static final long DEFAULT_TIMESTAMP = -1;

    /**
     * The timed reference lets the parsed archive be released after disuse, and getPhar parses it
     * again on the next call.
     */
    protected final TimedReference<PharFile> myPharFile = new TimedReference<PharFile>(null);
    /**
     * Set after a parse failure so getPhar stops retrying until markDirty resets it; volatile
     * because getPhar reads it without the lock.
     */
    private volatile boolean isInvalid = false;
    /**
     * Soft reference, so memory pressure can drop the map and the next access rebuilds it.
     */
    private SoftReference<Map<String, EntryInfo>> myRelPathsToEntries = new SoftReference<Map<String, EntryInfo>>(null);
    protected final Object lock = new Object();
    protected final String myBasePath;

    public PharHandler(String path) {
        myBasePath = path;
    }

    /**
     * Hierarchy is held only by parent links, so listing a directory scans all nodes for a
     * matching parent.
     */
    protected static class EntryInfo {
        final boolean isDirectory;
        protected final String shortName;
        final EntryInfo parent;
        final long sizeCompressed;
        final long sizeUncompressed;
        final long lastModified;

        public EntryInfo(String shortName, EntryInfo parent, final boolean directory, final long sizeCompressed, final long sizeUncompressed, final long lastModified) {
            this.shortName = shortName;
            this.parent = parent;
            isDirectory = directory;
            this.sizeCompressed = sizeCompressed;
            this.sizeUncompressed = sizeUncompressed;
            this.lastModified = lastModified;
        }
    }

    /**
     * Builds the map once and caches it. The empty key is the root, carrying the archive's own
     * size and time. An archive that cannot be loaded gives an empty map that is not cached, so
     * the next call asks getPhar again.
     */
    @NotNull
    protected Map<String, EntryInfo> initEntries() {
        synchronized (lock) {
            Map<String, EntryInfo> entriesMap = myRelPathsToEntries.get();
            if (entriesMap == null) {
                PharFile phar = getPhar();
                entriesMap = new THashMap<String, EntryInfo>();
                if (phar == null) {
                    return entriesMap;
                }
                entriesMap.put("", new EntryInfo("", null, true, phar.getSize(), phar.getSize(), phar.getLastModified()));

                final List<? extends PharEntry> entries = phar.entries();
                for (PharEntry entry : entries) {
                    String name = entry.getName();
                    // A trailing slash marks a directory and is trimmed, so src/ and the parent of
                    // src/a.php share the key src.
                    boolean isDirectory = name.endsWith("/");
                    getOrCreate(isDirectory ? name.substring(0, name.length() - 1) : name,
                            isDirectory, entry.getCompressedSize(), entry.getUncompressedSize(), entry.getTime(), entriesMap);
                }
                myRelPathsToEntries = new SoftReference<Map<String, EntryInfo>>(entriesMap);
            } // todo: don't even bother, just invalid for any change in dir.phar
            return entriesMap;
        }
    }

    /**
     * Returns the existing node unchanged or creates it, first creating missing ancestors as
     * directories with zero sizes and the default timestamp. A directory entry seen after one of
     * its children therefore keeps those placeholder values.
     */
    private static EntryInfo getOrCreate(String entryName, final boolean isDirectory, final long sizeCompressed, final long sizeUncompressed, final long lastModified,
                                         Map<String, EntryInfo> map) {
        EntryInfo info = map.get(entryName);
        if (info == null) {
            int idx = entryName.lastIndexOf('/');
            // For a/b/c.php, idx is 3, giving parent a/b and short name c.php. A name with no
            // slash, or with its last slash at index 0, hangs off the root key.
            final String parentEntryName = idx > 0 ? entryName.substring(0, idx) : "";
            String shortName = idx > 0 ? entryName.substring(idx + 1) : entryName;
            // Recursion stops at the empty key, which initEntries stores before adding any entry.
            final EntryInfo parentInfo = getOrCreate(parentEntryName, true, 0, 0, DEFAULT_TIMESTAMP, map);
            // A . segment stands for its parent directory and gets no key of its own.
            if (".".equals(shortName)) return parentInfo;
            info = new EntryInfo(shortName, parentInfo, isDirectory, sizeCompressed, sizeUncompressed, lastModified);
            map.put(entryName, info);
        }

        return info;
    }

    /**
     * After a parse failure it returns null without parsing until markDirty clears the flag. A
     * null from the creator is not cached, so the next call parses again.
     */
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
     * Clears the map, the archive and the failure flag so the next query reparses from disk. Then
     * marks the archive's root in the phar file system dirty and returns it, or null if that root
     * is not found.
     */
    @Nullable
    public VirtualFile markDirty() {
        synchronized (lock) {
            myRelPathsToEntries = new SoftReference<Map<String, EntryInfo>>(null);
            myPharFile.set(null);
            isInvalid = false;

            NewVirtualFile root = (NewVirtualFile)PharFileSystem.getInstance().findFileByPath(myBasePath);
            if (root != null) {
                root.markDirty();
                return root;
            }
        }

        return null;
    }

    /**
     * Refreshes the archive file in the local file system, separately from the phar-side reset
     * done by markDirty.
     */
    public void refreshLocalFileForPhar() {
        final NewVirtualFile localPharFile = (NewVirtualFile)LocalFileSystem.getInstance().refreshAndFindFileByPath(myBasePath);
        if (localPharFile != null) {
            localPharFile.markDirty();
        }
    }

    public boolean exists(@NotNull VirtualFile file) {
        // The root, a file without a parent, exists when the archive file exists on disk.
        if (file.getParent() == null) return getOriginalFile().exists();
        final EntryInfo entryInfo = getEntryInfo(file);
        return entryInfo != null;
    }

    /**
     * Parents are compared by identity. A path with no node gives a null parent, which matches
     * only the root node, so the result is the root's empty name.
     */
    @NotNull
    public String[] list(@NotNull VirtualFile file) {
        synchronized (lock) {
            EntryInfo parentEntry = getEntryInfo(file);
            Set<String> names = new HashSet<String>();
            for (final EntryInfo info : getEntriesMap().values()) {
                if (info.parent == parentEntry) names.add(info.shortName);
            }
            return ArrayUtil.toStringArray(names);
        }
    }

    @Nullable
    protected EntryInfo getEntryInfo(VirtualFile file) {
        synchronized (lock) {
            String parentPath = getRelativePath(file);
            return getEntryInfo(parentPath);
        }
    }

    @Nullable
    public EntryInfo getEntryInfo(final String parentPath) {
        return getEntriesMap().get(parentPath);
    }

    protected Map<String, EntryInfo> getEntriesMap() {
        return initEntries();
    }

    /**
     * Expects the path to begin with myBasePath; with base /p/lib.phar, /p/lib.phar/src/a.php
     * gives src/a.php and the root gives the empty key.
     */
    private String getRelativePath(VirtualFile file) {
        String path = file.getPath().substring(myBasePath.length());
        return path.startsWith("/") ? path.substring(1) : path;
    }

    public boolean isDirectory(@NotNull VirtualFile file) {
        if (file.getParent() == null) return true;
        synchronized (lock) {
            String path = getRelativePath(file);
            final EntryInfo info = getEntryInfo(path);
            // A path with no node is treated as a directory.
            return info == null || info.isDirectory;
        }
    }

    @Nullable
    private PharEntry convertToEntry(VirtualFile file) {
        String path = getRelativePath(file);

        PharFile phar = getPhar();
        return phar != null ? phar.getEntry(path) : null;
    }

    /**
     * Non-root times come from the parsed archive's entry, not the node map, so a path with no
     * archive entry gets the default timestamp.
     */
    public long getTimeStamp(@NotNull VirtualFile file) {
        if (file.getParent() == null) return getOriginalFile().lastModified();
        synchronized (lock) {
            PharEntry entry = convertToEntry(file);
            return entry != null ? entry.getTime() : DEFAULT_TIMESTAMP;
        }
    }

    @NotNull
    public byte[] contentsToByteArray(@NotNull VirtualFile file) throws IOException {
        synchronized (lock) {
            PharEntry entry = convertToEntry(file);
            if (entry == null) {
                // A path with no archive entry reads as empty instead of failing.
                return new byte[0];
            }
            PharFile phar = getPhar();

            assert phar != null : file;
            return phar.getBytes(entry);
        }
    }

    @NotNull
    public InputStream getInputStream(@NotNull VirtualFile file) throws IOException {
        // The whole entry is read into memory before the stream is created.
        byte[] bytes = contentsToByteArray(file);
        return new ByteArrayInputStream(bytes);
    }

    public long getLength(@NotNull VirtualFile file) {
        synchronized (lock) {
            PharEntry entry = convertToEntry(file);
            // Reports the uncompressed size, or zero when no archive entry matches.
            return entry != null ? entry.getUncompressedSize() : DEFAULT_LENGTH;
        }
    }

    @Nullable
    public FileAttributes getAttributes(final VirtualFile file) {
        synchronized (lock) {
            final EntryInfo entryInfo = getEntryInfo(getRelativePath(file));
            if (entryInfo == null) return null;
            // The flags after the directory flag mark the file as not special, not a symlink, not
            // hidden and not writable.
            return new FileAttributes(entryInfo.isDirectory, false, false, false, entryInfo.sizeUncompressed, entryInfo.lastModified, false);
        }
    }
}
