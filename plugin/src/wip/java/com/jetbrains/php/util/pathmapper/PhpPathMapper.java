package com.jetbrains.php.util.pathmapper;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.ArrayUtil;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for translating between local and remote file paths; the static create methods pick the
 * implementation.
 */
public abstract class PhpPathMapper {
  public static PhpPathMapper create(@NotNull final Project project) {
    return new PhpLocalPathMapper(project);
  }

  public static PhpPathMapper createDefaultMapper() {
    return new PhpIdenticalPathMapper();
  }

  public static PhpPathMapper create(@NotNull final PhpServer server) {
    return new PhpRemotePathMapper(server);
  }

  public static PhpPathMapper create(@NotNull final List<PathMappingSettings.PathMapping> mapping) {
    return new PhpRemotePathMapper(mapping);
  }

  public static PhpPathMapper create() {
    // Always returns the same shared instance.
    return PhpEmptyPathMapper.EMPTY_PATH_MAPPER;
  }

  @Nullable
  public abstract String getRemoteFilePath(@NotNull final String localFileUrl);

  @Nullable
  public final String getRemoteFilePath(@NotNull final VirtualFile localFile) {
    return getRemoteFilePath(localFile.getUrl());
  }

  @Nullable
  public abstract String getLocalPath(@NotNull final String remoteFileUrlOrPath);

  @Nullable
  public abstract VirtualFile getLocalFile(@NotNull final String remoteFileUrlOrPath);

  @NotNull
  public static String createFilePath(@NotNull final String[] localSegmentedPath) {
    return createFilePath(localSegmentedPath, localSegmentedPath.length);
  }

  @NotNull
  public static List<String> generateParentPaths(@NotNull String filePath) {
    final List<String> parentPaths = new ArrayList<String>();
    final String[] path = getPath(filePath);
    // Lists the nearest parent first and stops before the root. For example, "/a/b/c" gives "/a/b"
    // and then "/a". A path with one segment gives an empty list.
    for (int i = path.length - 1; i > 0; i--) {
      parentPaths.add(createFilePath(path, i));
    }
    return parentPaths;
  }

  @NotNull
  public static String createFilePath(@NotNull final String[] localSegmentedPath, final int length) {
    if (length > 0) {
      final boolean isWindows = FileUtil.isWindowsAbsolutePath(localSegmentedPath[0]);
      final String separator = isWindows ? "\\" : "/";
      final String path = StringUtil.join(localSegmentedPath, 0, length, separator);
      return isWindows ? path : separator + path;
    }

    return "/";
  }

  @NotNull
  public static String[] getPath(@NotNull String originalPath) {
    final List<String> paths = new ArrayList<String>();
    // Splits on both separators and drops empty pieces, so "C:\a/b" gives ["C:","a","b"] and
    // "//a//b" gives ["a","b"].
    StringTokenizer st = new StringTokenizer(originalPath, "/\\");
    while (st.hasMoreTokens()) {
      final String segment = st.nextToken();
      if (segment.length() > 0) {
        paths.add(segment);
      }
    }
    return ArrayUtil.toStringArray(paths);
  }

  @NotNull
  public static String[] intersectFromEnd(@NotNull String path1, @NotNull String path2, boolean caseSensitive) {
    // Returns the trailing segments the two paths have in common.
    return PhpStringUtil.intersectFromEnd(getPath(path1), getPath(path2), caseSensitive);
  }

  @NotNull
  public static String urlToPath(@NotNull final String fileUriOrPath) {
    return createFilePath(getPath(VirtualFileManager.extractPath(fileUriOrPath)));
  }
}
