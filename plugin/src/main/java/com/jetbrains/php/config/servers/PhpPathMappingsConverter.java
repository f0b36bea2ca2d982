package com.jetbrains.php.config.servers;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the path mappings of a deployment server into local files.
 */
public final class PhpPathMappingsConverter {
  private PhpPathMappingsConverter() {
  }

  /**
   * The part of remotePath under the root pathToRoot: with root "/var/www" and path
   * "/var/www/app/index.php" it is "/app/index.php", or "app/index.php" without keepSeparator.
   * Null when the path is not under the root.
   */
  @Nullable
  public static String getPathRemainder(@NotNull String remotePath, @NotNull String pathToRoot, boolean keepSeparator) {
    String path = remotePath.replace('\\', '/');
    String root = StringUtil.trimEnd(pathToRoot.replace('\\', '/'), "/");
    if (!path.startsWith(root + "/")) {
      return null;
    }
    String remainder = path.substring(root.length());
    return keepSeparator ? remainder : remainder.substring(1);
  }

  /**
   * Path mappings of the project's local folders to the server, one per path mapping of the
   * deployment server, its deploy path taken under the server root pathToRoot.
   */
  @NotNull
  public static List<PathMappingSettings.PathMapping> getMappings(@NotNull Project project,
                                                                   @NotNull WebServerConfig server,
                                                                   @NotNull String pathToRoot) {
    String root = StringUtil.trimEnd(pathToRoot.replace('\\', '/'), "/");
    List<PathMappingSettings.PathMapping> result = new ArrayList<>();
    for (DeploymentPathMapping mapping : PublishConfig.getInstance(project).getPathMappings(server.getId())) {
      String deployPath = mapping.getFullDeployPath(server).path.replace('\\', '/');
      String remote = root.isEmpty() ? deployPath : root + (deployPath.startsWith("/") ? "" : "/") + deployPath;
      result.add(new PathMappingSettings.PathMapping(mapping.getLocalPath(), remote));
    }
    return result;
  }

  /**
   * The existing local file that a server path stands for under the server's deployment path
   * mappings; null when no mapping covers it or the file is not there.
   */
  @Nullable
  public static VirtualFile findLocalFile(@NotNull WebServerConfig.RemotePath path,
                                         @NotNull WebServerConfig server,
                                         @NotNull PublishConfig publishConfig) {
    String remotePath = path.path.replace('\\', '/');
    for (DeploymentPathMapping mapping : publishConfig.getPathMappings(server.getId())) {
      String deployPath = mapping.getFullDeployPath(server).path.replace('\\', '/');
      String root = deployPath.endsWith("/") ? deployPath : deployPath + "/";
      String rest;
      if (remotePath.equals(deployPath)) {
        rest = "";
      }
      else if (remotePath.startsWith(root)) {
        rest = remotePath.substring(root.length());
      }
      else {
        continue;
      }
      String localPath = rest.isEmpty() ? mapping.getLocalPath() : mapping.getLocalPath() + "/" + rest;
      VirtualFile file = LocalFileSystem.getInstance().findFileByPath(localPath);
      if (file != null) {
        return file;
      }
    }
    return null;
  }
}
