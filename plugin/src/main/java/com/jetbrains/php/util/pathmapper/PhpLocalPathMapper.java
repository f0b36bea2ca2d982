/*
 * Maps paths both ways on the local machine, where the "remote" form of a file is its canonical,
 * symlink-resolved path. One cache of local-to-remote pairs serves both directions:
 * getRemoteFilePath fills it, and getLocalPath searches its values before it falls back to a
 * file-name index search. Both methods are synchronized, so cache reads and writes are serialised.
 * getLocalFile turns the result of getLocalPath into a VirtualFile.
 */
package com.jetbrains.php.util.pathmapper;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.PathUtil;
import com.jetbrains.php.phar.PharFileSystem;
import com.jetbrains.php.util.PhpPathUtils;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLocalPathMapper extends PhpPathMapper {
  private static final Logger LOG = Logger.getInstance(PhpLocalPathMapper.class);
  /**
   * Caps the index candidates in getLocalPath: the check is size++ > 100, so 101 files are
   * examined before the loop breaks.
   */
  private static final int MAX_RESOLVE_ATTEMPTS = 100;

  private final Project myProject;
  /**
   * Keys are local paths and values are remote paths; the map grows with each distinct lookup.
   */
  private final Map<String, String> myCache = new HashMap<>();

  public PhpLocalPathMapper(@NotNull Project project) {

    myProject = project;
  }

  @Override
  public synchronized @NotNull String getRemoteFilePath(@NotNull String localFileUrl) {
    String localFilePath = VirtualFileManager.extractPath(localFileUrl);

    // A cached answer is returned as is, so later changes to symlinks on disk are not seen.
    String remoteFilePath = myCache.get(localFilePath);
    if (remoteFilePath != null) {
      return remoteFilePath;
    }

    try {
      Path localFilePathPath = Path.of(localFilePath);
      // Falls back to the nearest existing parent plus the missing names when the file itself does
      // not exist.
      remoteFilePath = PhpPathUtils.canonicalize(localFilePathPath);
      myCache.put(localFilePath, remoteFilePath);
      return remoteFilePath;
    } catch (InvalidPathException ignored) {
      // A path that Path.of cannot parse maps to itself and is cached, so the next call skips
      // parsing it.
      myCache.put(localFilePath, localFilePath);
      return localFilePath;
    }
  }

  @Override
  public synchronized @NotNull String getLocalPath(@NotNull String remoteFileUrlOrPath) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Cache size: " + myCache.size());
    }

    String remoteFilePath = VirtualFileManager.extractPath(remoteFileUrlOrPath);

    String remoteCanonicalFilePath = FileUtil.toCanonicalPath(remoteFilePath);

    // Reverse lookup is a linear scan over cached values with a case-insensitive comparison.
    for (Map.Entry<String, String> entry : myCache.entrySet()) {
      if (remoteCanonicalFilePath.equalsIgnoreCase(entry.getValue())) {
        return entry.getKey();
      }
    }

    String fileName = PathUtil.getFileName(remoteFilePath);
    if (!fileName.isEmpty()) {
      // The index may only be read under a read action; executeSynchronously blocks this thread
      // until it finishes.
      Collection<VirtualFile> virtualFiles = ReadAction.nonBlocking(() -> {
        return FilenameIndex.getVirtualFilesByName(fileName, GlobalSearchScope.allScope(myProject));
      }).executeSynchronously();
      int size = 0;
      for (VirtualFile virtualFile : virtualFiles) {
        if (size++ > MAX_RESOLVE_ATTEMPTS) {
          break;
        }
        try {
          String virtualFilePath = virtualFile.getPath();
          String checkedFilePath = PhpPathUtils.canonicalize(Path.of(virtualFilePath));

          // Both sides are canonicalised and compared ignoring case, matching the cache scan
          // above.
          if (remoteCanonicalFilePath.equalsIgnoreCase(FileUtil.toCanonicalPath(checkedFilePath))) {
            virtualFilePath = FileUtil.toCanonicalPath(virtualFilePath);
            myCache.put(virtualFilePath, remoteCanonicalFilePath);
            return virtualFilePath;
          }
        } catch (InvalidPathException ignored) {

        }
      }
    }

    // With no match, the path maps to itself and that pairing is cached.
    myCache.put(remoteFilePath, remoteFilePath);
    return remoteFilePath;
  }

  @Override
  public @Nullable VirtualFile getLocalFile(@NotNull String remoteFileUrlOrPath) {
    final String localPath = getLocalPath(remoteFileUrlOrPath);
    VirtualFile localFile = LocalFileSystem.getInstance().findFileByPath(localPath);
    if (localFile == null) {
      // Paths that the local file system cannot find are retried as PHAR archive entries.
      return PharFileSystem.getInstance().findFileByPath(localPath);
    }
    return localFile;
  }
}
