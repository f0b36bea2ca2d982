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

  /** Joins two server path parts with one slash. */
  public static String join(String parent, String child) {
    if (child == null || child.isEmpty()) return parent;
    if (parent == null || parent.isEmpty()) return child;
    return trimEnd(parent) + "/" + trimStart(child);
  }

  public static String joinWebPath(String parent, String child) {
    return join(parent, child);
  }

  /** The path up to its last slash, or "" when it has none. */
  public static String getParentPath(String path) {
    String p = trimEnd(path);
    int i = p.lastIndexOf('/');
    return i < 0 ? "" : i == 0 ? "/" : p.substring(0, i);
  }

  private static String trimEnd(String s) {
    return s.length() > 1 && s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
  }

  private static String trimStart(String s) {
    return s.startsWith("/") ? s.substring(1) : s;
  }

  /** Problems and skipped files met while building a transfer. */
  public static class ErrorsAndExclusions {
    public final java.util.List<String> errors = new java.util.ArrayList<>();
    public final java.util.List<String> exclusions = new java.util.ArrayList<>();
  }
}
