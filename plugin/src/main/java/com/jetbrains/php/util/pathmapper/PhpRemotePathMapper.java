/*
 * Translates file paths between the local and remote sides using a list of root-to-root mappings.
 * A path is split by getPath, and among the mappings whose root is a prefix of it, the one with
 * the longest root is chosen; the part after that root is appended to the other side's root.
 * getLocalFile also tries every mapping that shares the chosen remote root until a local or phar
 * file is found.
 */
package com.jetbrains.php.util.pathmapper;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.ArrayUtil;
import com.intellij.util.PathMappingSettings.PathMapping;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.phar.PharFileSystem;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemotePathMapper extends PhpPathMapper {
  /**
   * A single root-to-root pair, used when a server does not use path mappings and by the
   * no-argument constructor.
   */
  public final static List<PathMapping> LOCAL_MAPPINGS = Collections.singletonList(new PathMapping("/", "/"));
  /**
   * Stored as passed, without copying, so later changes by the caller apply here.
   */
  final List<PathMapping> myMappings;

  public PhpRemotePathMapper(@NotNull List<PathMapping> mappings) {
    myMappings = mappings;
  }

  public PhpRemotePathMapper(@NotNull PhpServer phpServer) {
    this(phpServer.isUsePathMappings() ? phpServer.getMappings() : LOCAL_MAPPINGS);
  }

  public PhpRemotePathMapper() {
    this(LOCAL_MAPPINGS);
  }

  @Nullable
  @Override
  public String getRemoteFilePath(@NotNull String localFileUrl) {
    // extractPath removes a URL protocol part, so plain paths and URLs are both accepted.
    final String[] localFilePath = getPath(VirtualFileManager.extractPath(localFileUrl));
    final PathMapping properMapping = findProperMappingForLocalPath(localFilePath);
    if (properMapping != null) {
      return createRemoteFilePath(localFilePath, properMapping);
    }
    // Null when no mapping's local root is a prefix of the path.
    return null;
  }

  @Nullable
  public String getLocalPath(@NotNull String remoteFileUrlOrPath) {
    final String[] remoteFilePath = getPath(VirtualFileManager.extractPath(remoteFileUrlOrPath));
    final PathMapping properMapping = findProperMappingForRemotePath(remoteFilePath);
    if (properMapping != null) {
      return createLocalFilePath(remoteFilePath, properMapping);
    }
    return null;
  }

  @Override
  public VirtualFile getLocalFile(@NotNull String remoteFileUrlOrPath) {
    final String[] remoteFilePath = getPath(VirtualFileManager.extractPath(remoteFileUrlOrPath));
    final PathMapping properMapping = findProperMappingForRemotePath(remoteFilePath);
    if (properMapping != null) {
      // Several mappings may share a remote root with different local roots; each is tried in list
      // order and the first existing file wins.
      List<PathMapping> properMappings = new ArrayList<PathMapping>();

      for (PathMapping mapping : myMappings) {
        if (properMapping.getRemoteRoot().equals(mapping.getRemoteRoot())) {
          properMappings.add(mapping);
        }
      }

      for (PathMapping mapping : properMappings) {
        final String localFilePath = createLocalFilePath(remoteFilePath, mapping);
        VirtualFile localFile = LocalFileSystem.getInstance().findFileByPath(localFilePath);
        if (localFile == null) {
          // Falls back to the phar file system for paths that point inside a phar archive.
          localFile = PharFileSystem.getInstance().findFileByPath(localFilePath);
        }

        if (localFile != null) {
          return localFile;
        }
      }
    }
    return null;
  }

  @NotNull
  private static String createRemoteFilePath(@NotNull String[] localFilePath, @NotNull PathMapping properMapping) {
    // If the root splits into home, u, proj and the path into home, u, proj, src, a.php, then src,
    // a.php is appended to the remote root's segments.
    final String[] prefix = PhpStringUtil.subtractFromBegin(localFilePath, getPath(properMapping.getLocalRoot()), false);
    final String[] remotePath = ArrayUtil.mergeArrays(getPath(properMapping.getRemoteRoot()), prefix);
    return createFilePath(remotePath);
  }

  @NotNull
  private static String createLocalFilePath(@NotNull String[] remoteFilePath, @NotNull PathMapping properMapping) {
    // Same splice in the other direction: the segments after the remote root are appended to the
    // local root's segments.
    final String[] prefix = PhpStringUtil.subtractFromBegin(remoteFilePath, getPath(properMapping.getRemoteRoot()), false);
    final String[] localPath = ArrayUtil.mergeArrays(getPath(properMapping.getLocalRoot()), prefix);
    return createFilePath(localPath);
  }

  @Nullable
  private PathMapping findProperMappingForRemotePath(@NotNull String[] remoteFilePath) {
    PathMapping properMapping = null;
    //Pick the mapping with the longest matching remote root
    for (PathMapping curMapping : myMappings) {
      final String[] remotePath = getPath(curMapping.getRemoteRoot());
      if (PhpStringUtil.isPrefix(remoteFilePath, remotePath, false)) {
        // The strict comparison means that, among roots of equal length, the first one in list
        // order is kept.
        if (properMapping == null || (getPath(properMapping.getRemoteRoot()).length < remotePath.length)) {
          properMapping = curMapping;
        }
      }
    }
    return properMapping;
  }

  @Nullable
  private PathMapping findProperMappingForLocalPath(@NotNull String[] localFilePath) {
    PathMapping properMapping = null;
    for (PathMapping curMapping : myMappings) {
      final String[] localPath = getPath(curMapping.getLocalRoot());
      if (PhpStringUtil.isPrefix(localFilePath, localPath, false)) {
        // As for remote paths, the longest matching local root wins, and ties go to the earlier
        // mapping.
        if (properMapping == null || (getPath(properMapping.getLocalRoot()).length < localPath.length)) {
          properMapping = curMapping;
        }
      }
    }
    return properMapping;
  }
}
