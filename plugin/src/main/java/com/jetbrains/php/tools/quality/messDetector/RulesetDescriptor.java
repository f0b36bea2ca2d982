/*
 * Describes one custom ruleset: its display name and its location, held either as a resolved
 * VirtualFile or as a raw path string. A descriptor is valid locally only when the file resolved.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.net.URL;

public class RulesetDescriptor {
  private String name;
  private VirtualFile virtualFile;
  /**
   * Keeps the given path so getPath still answers when no file could be found.
   */
  private String originalPath;

  public RulesetDescriptor() {
  }
  public RulesetDescriptor(final String originalPath) {
    this.originalPath = originalPath;
  }

  public RulesetDescriptor(final VirtualFile virtualFile) {
    this.virtualFile = virtualFile;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }
  
  VirtualFile getVirtualFile() {
    return virtualFile;
  }

  void setVirtualFile(final VirtualFile virtualFile) {
    this.virtualFile = virtualFile;
  }

  public String getPath() {
    // A resolved file takes priority over the stored string.
    return virtualFile != null ? virtualFile.getPath() : originalPath;
  }

  public void setPath(final String path) {
    originalPath = path;
    // Builds a URL from the path; when that fails, the previous virtual file is kept. When the URL
    // is built but no file is found, the file becomes null.
    URL url = VfsUtil.convertToURL(VfsUtilCore.pathToUrl(path));
    if(url != null) {
      this.virtualFile = VfsUtil.findFileByURL(url);
    }
  }

  public boolean isValid() {
    return this.virtualFile != null;
  }

  /** For a remote run the file lives on the remote host, so a set path is enough; locally the file must exist. */
  public boolean isValid(boolean isRemote) {
    // A null or empty path is invalid even for a remote run.
    return isRemote ? getPath() != null && !getPath().isEmpty() : isValid();
  }
}
