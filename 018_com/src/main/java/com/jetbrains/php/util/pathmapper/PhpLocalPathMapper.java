/*
 * Maps between a remote form of a path and local files of a project, where the remote path of a
 * local file is its canonical path with symlinks resolved. Both directions share myCache, which is
 * keyed by local path and holds the remote path as value; both mapping methods are synchronized on
 * the mapper. getLocalPath first scans the cache values, then searches the project's files by name
 * and compares canonical paths, and finally falls back to the remote path itself. getLocalFile
 * turns that result into a VirtualFile from the local or phar file system.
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
import com.jetbrains.php.phar.PharFileSystem;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLocalPathMapper extends PhpPathMapper {
    private final static Logger LOG = Logger.getInstance("#com.jetbrains.php.util.pathmapper.PhpLocalPathMapper");
    private final static int MAX_RESOLVE_ATTEMPTS = 100;
    private final Project myProject;

    public PhpLocalPathMapper(@NotNull Project project) {
        myProject = project;
    }

    /**
     * Local path to remote path, guarded by the instance lock of the synchronized methods; entries
     * are never removed.
     */
    private final Map<String, String> myCache = new HashMap<String, String>();

    @Override
    @NotNull
    public synchronized String getRemoteFilePath(@NotNull String localFileUrl) {
        final String localFilePath = VirtualFileManager.extractPath(localFileUrl);
        String cached = myCache.get(localFilePath);
        if (cached != null) {
            return cached;
        }
        else {
            // normalize in order to get the real path when using symlinks
            try {
                String result = new File(localFilePath).getCanonicalPath();
                myCache.put(localFilePath, result);
                return result;
            }
            catch (IOException e) {
                LOG.warn(e);
                // On failure the path maps to itself and is cached, so the failing
                // canonicalization is not retried on later calls.
                myCache.put(localFilePath, localFilePath);
                return localFilePath;
            }
        }
    }

    @Override
    @NotNull
    public synchronized String getLocalPath(@NotNull final String remoteFileUrlOrPath) {
        final String remoteFilePath = VirtualFileManager.extractPath(remoteFileUrlOrPath);
        final String remoteCanonicalFilePath = PathUtil.getCanonicalPath(remoteFilePath);

        // try to search for the path in cache, comparing the canonical forms of paths (e.g. members of symlinked directories)
        String cachedResolvedPath = null;
        // Linear scan by value, compared ignoring case, returning the first matching local key;
        // when several local paths map to the same remote path, HashMap iteration order decides
        // which one wins.
        for (Map.Entry<String, String> pathCacheEntry : myCache.entrySet()) {
            if (remoteCanonicalFilePath.equalsIgnoreCase(pathCacheEntry.getValue())) {
                cachedResolvedPath = pathCacheEntry.getKey();
                break;
            }
        }
        if (cachedResolvedPath != null) {
            return cachedResolvedPath;
        }

        // else try find file by name
        final String fileName = PathUtil.getFileName(remoteFilePath);
        if (fileName.length() > 0) {
            // todo: don't use search all scope
            Collection<VirtualFile> files = ApplicationManager.getApplication().runReadAction(new Computable<Collection<VirtualFile>>() {
                public Collection<VirtualFile> compute() {
                    return FilenameIndex.getVirtualFilesByName(myProject, fileName, GlobalSearchScope.allScope(myProject));
                }
            });
            int i = 0;
            for (VirtualFile virtualFile : files) {
                // The counter is compared before it is incremented, so files counted 0 through 100
                // are examined, 101 at most, before the search stops.
                if (i++ > MAX_RESOLVE_ATTEMPTS) {
                    break;
                }

                try {
                    String filePath = virtualFile.getPath();
                    // resolve symbolic links etc.
                    String filePathCanonical = new File(filePath).getCanonicalPath();
                    // Both sides are compared in canonical, case-insensitive form, so a file
                    // reached through a symlinked directory still matches its resolved remote
                    // path.
                    if (remoteCanonicalFilePath.equalsIgnoreCase(PathUtil.getCanonicalPath(filePathCanonical))) {
                        // store the file's path without resolving symbolic links
                        filePath = PathUtil.getCanonicalPath(filePath);
                        myCache.put(filePath, remoteCanonicalFilePath);  // cache
                        return filePath;
                    }
                } catch (IOException e) {
                    PhpLocalPathMapper.LOG.warn(e);
                }
            }
        }
        // With no match the remote path is returned unchanged and cached as mapping to itself, so
        // a later call whose canonical form equals this path, ignoring case, is answered by the
        // cache scan above.
        myCache.put(remoteFilePath, remoteFilePath); // cache
        return remoteFilePath;
    }

    @Override
    @Nullable
    public VirtualFile getLocalFile(@NotNull String remoteFileUrlOrPath) {
        String localPath = getLocalPath(remoteFileUrlOrPath);
        VirtualFile file = LocalFileSystem.getInstance().findFileByPath(localPath);
        if (file == null) {
            // When the local file system finds nothing, the phar file system is tried with the
            // same path; the result is null if neither finds it.
            file = PharFileSystem.getInstance().findFileByPath(localPath);
        }
        return file;
    }
}
