package com.jetbrains.php.config.servers;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns the path mappings of a deployment server into local files.
 */
public final class PhpPathMappingsConverter {
  private PhpPathMappingsConverter() {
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
