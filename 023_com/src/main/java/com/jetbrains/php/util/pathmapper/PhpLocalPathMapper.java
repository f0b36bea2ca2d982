/*
 * Maps between local file paths and remote paths, where a remote path is treated as a canonical
 * file-system path on this machine. One cache keyed by local path holds the remote form.
 * getRemoteFilePath fills the cache forward, and getLocalPath scans its values case-insensitively,
 * then falls back to a project file-name index search. getLocalFile turns the resulting path into
 * a VirtualFile from the local or phar file system. Both lookup methods are synchronized because
 * they share a plain HashMap.
 */
package com.jetbrains.php.util.pathmapper;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.PathUtil;
import com.jetbrains.php.phar.PharFileSystem;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLocalPathMapper extends PhpPathMapper {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.util.pathmapper.PhpLocalPathMapper");
  /**
   * Caps the name-index candidates checked per lookup. The post-increment test lets indexes 0
   * through 100 pass, so at most 101 candidates are resolved.
   */
  private static final int MAX_RESOLVE_ATTEMPTS = 100;

  private final Project myProject;
  /**
   * Entries are never removed, so the map grows by one entry for each distinct path it is asked
   * about.
   */
  private final Map<String, String> myCache = new HashMap<String, String>();

  public PhpLocalPathMapper(@NotNull final Project project) {
    super();
    myProject = project;
  }

  @Override
  @NotNull
  public synchronized String getRemoteFilePath(@NotNull final String localFileUrl) {
    final String localFilePath = VirtualFileManager.extractPath(localFileUrl);
    final String remoteFilePath = myCache.get(localFilePath);
    if (remoteFilePath != null) {
      return remoteFilePath;
    }
    try {
      // Canonicalization resolves ".." segments and symbolic links; for example
      // /srv/app/../lib/a.php becomes /srv/lib/a.php when no links are involved.
      @NotNull final String canonicalPath = new File(localFilePath).getCanonicalPath();
      myCache.put(localFilePath, canonicalPath);
      return canonicalPath;
    }
    catch (IOException e) {
      LOG.warn(e);
    }
    // On failure the path maps to itself, and that mapping is cached so the failing
    // canonicalization is not retried.
    myCache.put(localFilePath, localFilePath);
    return localFilePath;
  }

  @Override
  @NotNull
  public synchronized String getLocalPath(@NotNull final String remoteFileUrlOrPath) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Cache size: " + myCache.size());
    }
    final String remoteFilePath = VirtualFileManager.extractPath(remoteFileUrlOrPath);
    final String remoteCanonicalFilePath = PathUtil.getCanonicalPath(remoteFilePath);

    // Reverse lookup is a linear scan over all cached values, ignoring case. If several local keys
    // share a value, HashMap iteration order decides which one is returned.
    for (Map.Entry<String, String> entry : myCache.entrySet()) {
      if (remoteCanonicalFilePath.equalsIgnoreCase(entry.getValue())) {
        final String localFileUrl = entry.getKey();
        return localFileUrl;
      }
    }

    @NotNull final String fileName = PathUtil.getFileName(remoteFilePath);
    if (fileName.length() > 0) {
      // Every file in the project scope with the same file name becomes a candidate, and the index
      // is queried inside a read action.
      Collection<VirtualFile> candidates = ReadAction.compute(() -> FilenameIndex.getVirtualFilesByName(myProject, fileName, GlobalSearchScope.allScope(myProject)));
      int candidateIndex = 0;
      for (VirtualFile candidate : candidates) {
        if (candidateIndex++ > MAX_RESOLVE_ATTEMPTS) {
          break;
        }

        try {
          final String candidateFilePath = candidate.getPath();
          final String resolvedFilePath = new File(candidateFilePath).getCanonicalPath();
          // A candidate matches only if its fully resolved path equals the remote path, so a file
          // reached through a symlinked directory can still match.
          if (!remoteCanonicalFilePath.equalsIgnoreCase(PathUtil.getCanonicalPath(resolvedFilePath))) {
            continue;
          }
          // Remember the matching local file for this remote path
          @NotNull final String canonicalFilePath = PathUtil.getCanonicalPath(candidateFilePath);
          // Stored as local to remote, so the value scan above answers the same remote path next
          // time without searching the index.
          myCache.put(canonicalFilePath, remoteCanonicalFilePath);
          return canonicalFilePath;
        }
        catch (IOException e) {
          // A candidate that cannot be resolved is skipped, and the search moves on to the next
          // one.
          LOG.warn(e);
        }
      }
    }

    // With no match the path maps to itself. When the path is already canonical, the cached entry
    // lets the scan answer it next time.
    myCache.put(remoteFilePath, remoteFilePath);
    return remoteFilePath;
  }

  @Override
  @Nullable
  public VirtualFile getLocalFile(@NotNull final String remoteFileUrlOrPath) {
    // getLocalPath always returns a path, possibly the unchanged input, so a null result means
    // neither file system has a file there.
    final String localPath = getLocalPath(remoteFileUrlOrPath);
    final LocalFileSystem localFileSystem = LocalFileSystem.getInstance();
    VirtualFile result = localFileSystem.findFileByPath(localPath);
    if (result == null) {
      final PharFileSystem pharFileSystem = PharFileSystem.getInstance();
      // Paths that the local file system cannot resolve, such as entries inside phar archives, are
      // tried on the phar file system.
      result = pharFileSystem.findFileByPath(localPath);
    }
    return result;
  }
}
