/*
 * Exposes the entries inside local phar archives as a read-only virtual file system under the phar
 * protocol. A path is cut after its first ".phar" at the next slash or backslash to get the
 * archive root. Reads go through a PharHandler cached per root in myHandlers. A VFS listener
 * watches local file events; when an archive on disk changes, its handler is dropped and its root
 * is marked dirty and refreshed later, so the next read builds a fresh handler. Writes, copies,
 * moves, renames and timestamp or writable changes throw IOException.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileAttributes;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileProvider;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.StandardFileSystems;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.openapi.vfs.newvfs.NewVirtualFile;
import com.intellij.openapi.vfs.newvfs.NewVirtualFileSystem;
import com.intellij.openapi.vfs.newvfs.RefreshQueue;
import com.intellij.openapi.vfs.newvfs.VfsImplUtil;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.util.ArrayUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PharFileSystem extends NewVirtualFileSystem implements LocalFileProvider {
  @NonNls
  public static final String PHAR_PREFIX = "phar://";

  @NonNls
  static final String PHAR_PROTOCOL = "phar";

  @NonNls
  public static final String PHAR_EXTENSION = "." + PharFileType.EXTENSION;
  /**
   * Guards myHandlers and myPharPathsCache together; calls into handlers run outside it.
   */
  private final static Object LOCK = new Object();

  public static PharFileSystem getInstance() {
    return (PharFileSystem)VirtualFileManager.getInstance().getFileSystem(PHAR_PROTOCOL);
  }

  /**
   * Handlers keyed by the archive root path from extractRootPath; getHandler adds entries lazily
   * and markDirty removes them.
   */
  private final Map<String, PharHandler> myHandlers = new HashMap<String, PharHandler>();
  /**
   * Snapshot of the myHandlers keys, so the listener can scan them without holding LOCK; it is set
   * to null on every map change and rebuilt on next use.
   */
  private String[] myPharPathsCache;


  public PharFileSystem() {
    // Subscribes on the application message bus to VFS changes, so changes to archive files on the
    // local disk reach this file system.
    ApplicationManager.getApplication().getMessageBus().connect().subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener.Adapter() {

      public void after(@NotNull final List<? extends VFileEvent> events) {
        final List<VirtualFile> rootsToRefresh = new ArrayList<VirtualFile>();

        for (VFileEvent event : events) {
          // Only local events are checked, as those are what can change an archive file on disk.
          if (event.getFileSystem() instanceof LocalFileSystem) {
            String path = event.getPath();
            String[] pharPaths;

            synchronized (PharFileSystem.LOCK) {
              // Reuses the snapshot when valid, otherwise rebuilds it from the current handler
              // keys while still holding LOCK.
              pharPaths = myPharPathsCache;

              if (pharPaths == null) {
                pharPaths = ArrayUtil.toStringArray(myHandlers.keySet());
                myPharPathsCache = pharPaths;
              }
            }

            for (String pharPath : pharPaths) {
              // True when the event path is the archive itself or a directory above it; for
              // example, an event on /p matches the cached /p/lib.phar. Case sensitivity follows
              // the operating system.
              if (FileUtil.startsWith(pharPath, path, SystemInfo.isFileSystemCaseSensitive)) {
                VirtualFile pharRootToRefresh = markDirty(pharPath);

                if (pharRootToRefresh != null) {
                  rootsToRefresh.add(pharRootToRefresh);
                }
              }
            }

            // Second route: if the event path itself contains .phar, the phar root for it is
            // looked up in this file system and refreshed as well.
            path = normalize(path);

            if (path != null) {
              VirtualFile pharRootToRefresh = findFileByPath(extractRootPath(path));

              if (pharRootToRefresh != null) {
                rootsToRefresh.add(pharRootToRefresh);
              }
            }
          }
        }

        // Refreshing runs on the UI thread in non-modal state, but inline in unit tests so tests
        // see the result synchronously.
        if (!rootsToRefresh.isEmpty()) {
          final Application app = ApplicationManager.getApplication();
          final Runnable runnable = new Runnable() {
            @Override
            public void run() {
              // The application may already be disposed when the queued runnable runs.
              if (app.isDisposed()) return;
              for (VirtualFile root : rootsToRefresh) {
                // Roots whose files were deleted meanwhile are invalid and are skipped.
                if (root.isValid()) {
                  ((NewVirtualFile)root).markDirtyRecursively();
                }
              }
              // One synchronous, recursive refresh of all collected roots.
              RefreshQueue.getInstance().refresh(false, true, null, rootsToRefresh);
            }
          };

          if (app.isUnitTestMode()) {
            runnable.run();
          }
          else {
            app.invokeLater(runnable, ModalityState.NON_MODAL);
          }
        }
      }
    });
  }

  /**
   * Drops the cached handler for an archive path so the next getHandler creates a fresh one, then
   * lets the old handler mark itself dirty. Returns the root that handler gives back, or null when
   * no handler was cached. The path snapshot is reset either way.
   */
  @Nullable
  private VirtualFile markDirty(final String path) {
    PharHandler handler;

    synchronized (LOCK) {
      handler = myHandlers.remove(path);
      myPharPathsCache = null;
    }

    if (handler != null) {
      return handler.markDirty();
    }

    return null;
  }

  @Override
  public boolean isCaseSensitive() {
    return true;
  }

  @Override
  @Nullable
  public VirtualFile findFileByPathIfCached(@NotNull @NonNls String path) {
    return VfsImplUtil.findFileByPathIfCached(this, path);
  }

  /**
   * Accepts only paths containing .phar anywhere and returns them unchanged; null tells the
   * listener the path lies outside any archive.
   */
  @Nullable
  protected String normalize(@NotNull String path) {
    if (path.contains(PHAR_EXTENSION)) {
      return path;
    }

    return null;
  }

  /**
   * Example: "/p/lib.phar/src/A.php" gives "/p/lib.phar", "C:\p\lib.phar\A.php" gives
   * "C:\p\lib.phar", and "/p/lib.phar" stays whole. Only the first ".phar" counts, so
   * "/a.phar.d/b.phar/c" gives "/a.phar.d".
   */
  @NotNull
  protected String extractRootPath(@NotNull String path) {
    int pharSeparatorIndex = path.indexOf(PHAR_EXTENSION);
    // Callers must pass a path containing .phar.
    assert pharSeparatorIndex >= 0 : "Path passed to PharFileSystem must have phar extension " + "'" + PHAR_EXTENSION + "'" + ": " + path;

    int slashIndex = path.indexOf("/", pharSeparatorIndex);
    if (slashIndex == -1) slashIndex = path.length();
    int backSlashIndex = path.indexOf("\\", pharSeparatorIndex);
    if (backSlashIndex == -1) backSlashIndex = path.length();
    int fileNameIndex = Math.min(slashIndex, backSlashIndex);
    return path.substring(0, fileNameIndex);
  }

  @Override
  public int getRank() {
    return 2;
  }

  @Override
  public VirtualFile copyFile(Object requestor, @NotNull VirtualFile file, @NotNull VirtualFile newParent, @NotNull String copyName)
    throws IOException {
    return cannotModifyFileException(file);
  }

  /**
   * Declared to return VirtualFile so overrides can write "return cannotModifyFileException(...)",
   * but it always throws.
   */
  static VirtualFile cannotModifyFileException(final VirtualFile file) throws IOException {
    throw new IOException("Cannot modify phar file " + file.getUrl());
  }

  @Override
  @NotNull
  public byte[] contentsToByteArray(@NotNull VirtualFile file) throws IOException {

    // Read operations delegate to the handler for the file's archive, which getHandler creates on
    // first use.
    return getHandler(file).contentsToByteArray(file);
  }

  @Override
  @NotNull
  public InputStream getInputStream(@NotNull VirtualFile file) throws IOException {

    return getHandler(file).getInputStream(file);
  }

  @Override
  @NotNull
  public OutputStream getOutputStream(@NotNull VirtualFile file, Object requestor, long modStamp, long timeStamp) throws IOException {
    throw new IOException("Cannot modify phar file " + file.getUrl());
  }

  @Override
  public long getLength(@NotNull VirtualFile file) {


    return getHandler(file).getLength(file);
  }

  @Override
  public boolean exists(@NotNull VirtualFile file) {


    return getHandler(file).exists(file);
  }

  @Override
  @NotNull
  public String[] list(@NotNull VirtualFile file) {

    return getHandler(file).list(file);
  }

  @Override
  public boolean isDirectory(@NotNull VirtualFile file) {

    return getHandler(file).isDirectory(file);
  }

  @Override
  public long getTimeStamp(@NotNull VirtualFile file) {

    return getHandler(file).getTimeStamp(file);
  }

  @Override
  public void setTimeStamp(@NotNull VirtualFile file, long timeStamp) throws IOException {
    throw new IOException("Cannot modify phar file " + file.getUrl());
  }

  @Override
  public boolean isWritable(@NotNull VirtualFile file) {
    // Entries are never writable, which matches the IOException thrown by setWritable and the
    // write methods.
    return false;
  }

  @Override
  public void setWritable(@NotNull VirtualFile file, boolean writableFlag) throws IOException {
    throw new IOException("Cannot modify phar file " + file.getUrl());
  }

  @Override
  @NotNull
  public VirtualFile createChildDirectory(Object requestor, @NotNull VirtualFile parent, @NotNull String dir) throws IOException {
    return cannotModifyFileException(parent);
  }

  @Override
  public VirtualFile createChildFile(Object requestor, @NotNull VirtualFile parent, @NotNull String name) throws IOException {
    return cannotModifyFileException(parent);
  }

  @Override
  @NotNull
  public String getProtocol() {
    return PHAR_PROTOCOL;
  }

  @Override
  public VirtualFile findFileByPath(@NotNull @NonNls String path) {
    return VfsImplUtil.findFileByPath(this, path);
  }

  @Override
  public void refresh(boolean asynchronous) {
    // Refreshes, recursively, all roots that ManagingFS holds for this file system.
    RefreshQueue.getInstance().refresh(asynchronous, true, null, ManagingFS.getInstance().getRoots(this));
  }

  @Override
  public VirtualFile refreshAndFindFileByPath(@NotNull String path) {
    return VfsImplUtil.refreshAndFindFileByPath(this, path);
  }

  @Override
  public void deleteFile(Object requestor, @NotNull VirtualFile file) throws IOException {

  }

  @Override
  public void moveFile(Object requestor, @NotNull VirtualFile file, @NotNull VirtualFile newParent) throws IOException {
    cannotModifyFileException(file);
  }

  @Override
  public void renameFile(Object requestor, @NotNull VirtualFile file, @NotNull String newName) throws IOException {
    cannotModifyFileException(file);
  }

  @Override
  public FileAttributes getAttributes(@NotNull VirtualFile file) {
    PharHandler handler = getHandler(file);
    if (handler == null) return null;
    return handler.getAttributes(file);
  }

  /**
   * Looks up or creates the handler for the file's archive root under LOCK; a new handler also
   * invalidates the listener's path snapshot.
   */
  private PharHandler getHandler(VirtualFile file) {
    String pharRootPath = extractRootPath(file.getPath());
    PharHandler handler;
    final PharHandler freshHandler;

    synchronized (LOCK) {
      handler = myHandlers.get(pharRootPath);

      if (handler == null) {
        freshHandler = handler = new PharHandler(pharRootPath);
        myHandlers.put(pharRootPath, handler);
        myPharPathsCache = null;
      }
      else {
        freshHandler = null;
      }
    }

    // Only the call that created the handler schedules its local-file refresh. It runs later on
    // the UI thread, outside the lock, so the caller gets the handler at once.
    if (freshHandler != null) {
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        @Override
        public void run() {
          freshHandler.refreshLocalFileForPhar();
        }
      }, ModalityState.defaultModalityState());
    }

    return handler;
  }

  @Override
  @Nullable
  public VirtualFile getLocalVirtualFileFor(@Nullable VirtualFile entryVFile) {
    if (entryVFile == null) return null;
    // Files from other file systems have no archive on the local disk here.
    if (!entryVFile.getFileSystem().equals(this)) return null;
    final String rootPath = extractRootPath(entryVFile.getPath());
    // Maps an entry back to its archive on the local disk; for example, phar path
    // /p/lib.phar/src/A.php gives local /p/lib.phar.
    return StandardFileSystems.local().findFileByPath(rootPath);
  }

  @Override
  @Nullable
  public VirtualFile findLocalVirtualFileByPath(@NotNull final String path) {
    // Paths without .phar cannot name an archive entry.
    if (!path.contains(PHAR_EXTENSION)) return null;

    return findFileByPath(path);
  }

  /** The archive root of a local phar file (the name the predefined index chunk calls it by). */
  @Nullable
  public VirtualFile getRootByLocal(@NotNull VirtualFile virtualFile) {
    return getPharRootForLocalFile(virtualFile);
  }

  @Nullable
  public VirtualFile getPharRootForLocalFile(@NotNull VirtualFile virtualFile) {
    // Only files of PharFileType qualify; their local path is reused as a phar path, whose root is
    // the archive itself.
    if (virtualFile.getFileType() != PharFileType.INSTANCE) return null;
    return findFileByPath(virtualFile.getPath());
  }
}
