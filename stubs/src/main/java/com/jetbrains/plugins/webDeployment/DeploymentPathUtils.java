// Stand-in for the deployment plugin's DeploymentPathUtils: local files as commons-vfs objects.
package com.jetbrains.plugins.webDeployment;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.VFS;

import java.io.File;

public final class DeploymentPathUtils {
  private DeploymentPathUtils() {
  }

  public static FileObject getLocalFile(String path) throws FileSystemException {
    return VFS.getManager().resolveFile(new File(path).toURI());
  }
}
