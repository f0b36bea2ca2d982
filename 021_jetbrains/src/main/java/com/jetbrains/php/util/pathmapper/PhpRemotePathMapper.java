/*
 * Translates paths with a list of PhpServer mappings, each pairing a local directory with a remote
 * one. Each direction splits the path into segments and picks the mapping whose directory on the
 * source side is the longest segment prefix. It then replaces that prefix with the other side's
 * directory and rejoins the result. When the server does not use path mappings, a single "/" to
 * "/" mapping maps every path onto itself.
 */
package com.jetbrains.php.util.pathmapper;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemotePathMapper extends PhpPathMapper {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.util.pathmapper.PhpRemotePathMapper");
  /**
   * "/" splits to zero segments, so this mapping is a prefix of every path and leaves the segments
   * unchanged.
   */
  public static final List<PhpServer.Mapping> LOCAL_MAPPINGS = Collections.singletonList(new PhpServer.Mapping("/", "/"));

  /**
   * Kept as passed in; list order decides ties and the order in which getLocalFile tries mappings.
   */
  final List<PhpServer.Mapping> myMappings;

  public PhpRemotePathMapper(@NotNull List<PhpServer.Mapping> mappings) {
    myMappings = mappings;
  }

  public PhpRemotePathMapper(@NotNull PhpServer phpServer) {
    this((phpServer.isUsePathMappings()) ? phpServer.getMappings() : LOCAL_MAPPINGS);
  }

  public PhpRemotePathMapper() {
    this(LOCAL_MAPPINGS);
  }

  @Override
  @Nullable
  public String getRemoteFilePath(@NotNull String localFileUrl) {
    final String[] localFilePath = getPath(VirtualFileManager.extractPath(localFileUrl));
    final PhpServer.Mapping properMapping = findProperMappingForLocalPath(localFilePath);
    if (properMapping != null) {
      return createRemoteFilePath(localFilePath, properMapping);
    }
    return null;
  }

  @Override
  @Nullable
  public String getLocalPath(@NotNull String remoteFileUrlOrPath) {
    final String[] remoteFilePath = getPath(VirtualFileManager.extractPath(remoteFileUrlOrPath));
    final PhpServer.Mapping properMapping = findProperMappingForRemotePath(remoteFilePath);
    if (properMapping != null) {
      return createLocalFilePath(remoteFilePath, properMapping);
    }
    return null;
  }

  @Override
  public VirtualFile getLocalFile(@NotNull String remoteFileUrlOrPath) {
    final String[] remoteFilePath = getPath(VirtualFileManager.extractPath(remoteFileUrlOrPath));
    final PhpServer.Mapping properMapping = findProperMappingForRemotePath(remoteFilePath);
    if (properMapping != null) {
      // Gathers every mapping whose remote path string equals the chosen one, so that one remote
      // directory can map to several local directories; the comparison is on the raw strings, so
      // "/var/www" and "/var/www/" count as different.
      final List<PhpServer.Mapping> properMappings = new ArrayList<PhpServer.Mapping>();
      for (PhpServer.Mapping mapping : myMappings) {
        if (properMapping.getRemotePath().equals(mapping.getRemotePath())) {
          properMappings.add(mapping);
        }
      }
      // Tries the candidates in list order and returns the first translated path that exists on
      // the local file system; if none exists, the result is null.
      for (PhpServer.Mapping mapping : properMappings) {
        String localFilePath = createLocalFilePath(remoteFilePath, mapping);
        VirtualFile localFile = LocalFileSystem.getInstance().findFileByPath(localFilePath);
        if (localFile != null) {
          return localFile;
        }
      }
    }
    return null;
  }

  @NotNull
  private static String createRemoteFilePath(String[] localFilePath, PhpServer.Mapping properMapping) {
    // Removes the mapping's local segments from the front of the file's segments and appends what
    // remains to the mapping's remote segments.
    final String[] prefix = PhpStringUtil.subtractFromBegin(localFilePath, getPath(properMapping.getLocalPath()), false);
    final String[] remotePath = ArrayUtil.mergeArrays(getPath(properMapping.getRemotePath()), prefix);
    return createFilePath(remotePath);
  }

  @NotNull
  private static String createLocalFilePath(String[] remoteFilePath, PhpServer.Mapping properMapping) {
    final String[] prefix = PhpStringUtil.subtractFromBegin(remoteFilePath, getPath(properMapping.getRemotePath()), false);
    final String[] localPath = ArrayUtil.mergeArrays(getPath(properMapping.getLocalPath()), prefix);
    return createFilePath(localPath);
  }

  @Nullable
  private PhpServer.Mapping findProperMappingForRemotePath(@NotNull final String[] remoteFilePath) {
    PhpServer.Mapping properMapping = null;
    final List<PhpServer.Mapping> mappings = myMappings;
    for (PhpServer.Mapping curMapping : mappings) {
      final String remotePath[] = getPath(curMapping.getRemotePath());
      if (PhpStringUtil.isPrefix(remoteFilePath, remotePath, false)) {
        // Only a strictly longer prefix replaces the current choice, so among mappings of equal
        // depth the first in the list wins.
        if (properMapping == null || (getPath(properMapping.getRemotePath()).length < remotePath.length)) {
          properMapping = curMapping;
        }
      }
    }
    return properMapping;
  }

  @Nullable
  private PhpServer.Mapping findProperMappingForLocalPath(@NotNull final String[] localFilePath) {
    PhpServer.Mapping properMapping = null;
    for (PhpServer.Mapping curMapping : myMappings) {
      String localPath[] = getPath(curMapping.getLocalPath());
      if (PhpStringUtil.isPrefix(localFilePath, localPath, false)) {
        // Mirrors the remote lookup using each mapping's local side; ties again go to the earlier
        // mapping.
        if (properMapping == null || (getPath(properMapping.getLocalPath()).length < localPath.length)) {
          properMapping = curMapping;
        }
      }
    }
    return properMapping;
  }
}
