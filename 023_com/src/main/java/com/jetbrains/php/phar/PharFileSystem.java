/*
 * Exposes the contents of phar archives as VirtualFiles under the "phar" protocol.
 * PharHandlers.fileNameEndIndex finds where the archive name ends in a path, which splits the
 * archive root from the entry path. The root path is the local file path unchanged, so
 * getLocalVirtualFileFor can look the root up directly in the local file system. Lookups and
 * refreshes go through VfsImplUtil, which builds archive handlers with PharHandlers::create.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileProvider;
import com.intellij.openapi.vfs.StandardFileSystems;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.impl.ArchiveHandler;
import com.intellij.openapi.vfs.newvfs.ArchiveFileSystem;
import com.intellij.openapi.vfs.newvfs.VfsImplUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PharFileSystem extends ArchiveFileSystem implements LocalFileProvider {
  public static final String PHAR_PREFIX = "phar://";
  public static final String PHAR_PROTOCOL = "phar";
  public static final String PHAR_EXTENSION = ".phar";

  public static PharFileSystem getInstance() {
    // The cast works only if the "phar" protocol is registered to this class.
    return (PharFileSystem)VirtualFileManager.getInstance().getFileSystem(PHAR_PROTOCOL);
  }

  @Override
  public @NotNull String getProtocol() {
    return PHAR_PROTOCOL;
  }

  @Override
  protected @Nullable String normalize(final @NotNull String path) {
    // Only the archive part is normalized; the entry suffix is kept exactly as given. A path with
    // no archive name yields null.
    final int index = PharHandlers.fileNameEndIndex(path);
    if (index == -1) return null;
    return FileUtil.normalize(path.substring(0, index)) + path.substring(index);
  }

  @Override
  protected @NotNull String extractRootPath(final @NotNull String path) {
    final int index = PharHandlers.fileNameEndIndex(path);
    // With assertions disabled, an index of -1 makes substring throw instead.
    assert index > 0 : "Path passed to PharFileSystem must have phar extension '.phar': " + path;
    return path.substring(0, index);
  }

  @Override
  protected @NotNull String extractLocalPath(final @NotNull String rootPath) {
    // Identity mapping, since a root path here is just the local archive path.
    return rootPath;
  }

  @Override
  protected @NotNull String composeRootPath(final @NotNull String localPath) {
    return localPath;
  }

  @Override
  protected @NotNull ArchiveHandler getHandler(final @NotNull VirtualFile entryFile) {
    return VfsImplUtil.getHandler(this, entryFile, PharHandlers::create);
  }

  @Override
  public VirtualFile findFileByPath(final @NotNull String path) {
    return VfsImplUtil.findFileByPath(this, path);
  }

  @Override
  public VirtualFile findFileByPathIfCached(final @NotNull String path) {
    return VfsImplUtil.findFileByPathIfCached(this, path);
  }

  @Override
  public VirtualFile refreshAndFindFileByPath(final @NotNull String path) {
    return VfsImplUtil.refreshAndFindFileByPath(this, path);
  }

  public void refresh(final boolean asynchronous) {
    VfsImplUtil.refresh(this, asynchronous);
  }

  @Override
  protected boolean isCorrectFileType(final @NotNull VirtualFile local) {
    // Uses contains rather than a suffix check, so a name like "lib.phar.bak" is also accepted.
    return local.getName().contains(PHAR_EXTENSION);
  }

  @Override
  public @Nullable VirtualFile getLocalVirtualFileFor(@Nullable VirtualFile entryVFile) {
    if (entryVFile == null) {
      return null;
    }
    else if (!entryVFile.getFileSystem().equals(this)) {
      return null;
    }
    else {
      String rootPath = extractRootPath(entryVFile.getPath());
      return StandardFileSystems.local().findFileByPath(rootPath);
    }
  }

  @Override
  public @Nullable VirtualFile findLocalVirtualFileByPath(@NotNull String path) {
    // Paths without ".phar" anywhere are not looked up at all.
    return path.contains(PHAR_EXTENSION) ? findFileByPath(path) : null;
  }
}
