/*
 * Maps file paths between a local project and a "remote" side that is the same machine, where the
 * remote path is the local path's canonical form. One cache stores local-to-remote pairs:
 * getRemoteFilePath fills it and getLocalPath first searches its values in reverse. On a miss,
 * getLocalPath looks up project files with the same name in the filename index. Both methods are
 * synchronized because they share the cache.
 */
package com.jetbrains.php.util.pathmapper;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLocalPathMapper extends PhpPathMapper {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.util.pathmapper.PhpLocalPathMapper");
  /**
   * Caps how many same-named index candidates are checked by canonical path.
   */
  private static final int MAX_RESOLVE_ATTEMPTS = 100;

  private final Project myProject;
  /**
   * Key is a local path and value its remote (canonical) path. Unresolved paths are stored mapped
   * to themselves.
   */
  private final Map<String, String> myCache = new HashMap<String, String>();

  public PhpLocalPathMapper(@NotNull final Project project) {
    super();
    myProject = project;
  }

  @NotNull
  @Override
  public synchronized String getRemoteFilePath(@NotNull String localFileUrl) {
    final String localFilePath = VirtualFileManager.extractPath(localFileUrl);

    String result = myCache.get(localFilePath);
    if (null != result) {
      return result;
    }

    try {
      final File file = new File(localFilePath);
      result = file.getCanonicalPath();
      myCache.put(localFilePath, result);
    }
    catch (IOException e) {
      LOG.warn(e);

      // to avoid any further exceptions
      myCache.put(localFilePath, localFilePath);

      return localFilePath;
    }

    return result;
  }

  @NotNull
  @Override
  public synchronized String getLocalPath(@NotNull final String remoteFileUrlOrPath) {
    final String remoteFilePath = VirtualFileManager.extractPath(remoteFileUrlOrPath);

    final String remoteCanonicalFilePath = PathUtil.getCanonicalPath(remoteFilePath);

    String localFilePath;

    // Maybe there is a path that was already resolved
    for (Iterator iterator = myCache.entrySet().iterator(); iterator.hasNext(); ) {
      Map.Entry<String, String> entry = (Map.Entry)iterator.next();

      // No need to traverse over the all set but for sure we can find more than one same file
      if (!remoteCanonicalFilePath.equalsIgnoreCase((String)entry.getValue())) {
        continue;
      }

      localFilePath = (String)entry.getKey();
      return localFilePath;
    }

    final String fileName = PathUtil.getFileName(remoteFilePath);
    // An empty name, such as a path ending in a separator, skips the index search.
    if (fileName.length() > 0) {
      // Index access requires a read action.
      final Collection<VirtualFile> projectFiles = ApplicationManager.getApplication().runReadAction(new Computable<Collection<VirtualFile>>() {
        @Override
        public Collection<VirtualFile> compute() {
          return FilenameIndex.getVirtualFilesByName(myProject, fileName, GlobalSearchScope.allScope(myProject));
        }
      });

      int attempts = 0;
      for (VirtualFile virtualFile : projectFiles) {
        // The post-increment lets attempts 0 through 100 pass, so up to 101 candidates are checked
        // before the break.
        if (attempts++ > MAX_RESOLVE_ATTEMPTS) {
          break;
        }

        try {
          final String localPath = virtualFile.getPath();
          // Check canonical files
          final File file = new File(localPath);
          final String localCanonicalFilePath = file.getCanonicalPath();

          if (remoteCanonicalFilePath.equalsIgnoreCase(PathUtil.getCanonicalPath(localCanonicalFilePath))) {
            localFilePath = PathUtil.getCanonicalPath(localPath);
            // Stored under the local path so the reverse scan and getRemoteFilePath both find it
            // next time.
            myCache.put(localFilePath, remoteCanonicalFilePath);

            return localFilePath;
          }
        }
        catch (IOException e) {
          LOG.warn(e);
        }
      }
    }

    // remember the unresolved path as mapped to itself
    myCache.put(remoteFilePath, remoteFilePath);

    return remoteFilePath;
  }

  @Nullable
  @Override
  public VirtualFile getLocalFile(@NotNull String remoteFileUrlOrPath) {
    final String localPath = getLocalPath(remoteFileUrlOrPath);

    // Returns null when the mapped path does not exist in the local file system.
    return LocalFileSystem.getInstance().findFileByPath(localPath);
  }
}
