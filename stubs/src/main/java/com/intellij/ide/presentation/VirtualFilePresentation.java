// Stand-in for the IDE platform's VirtualFilePresentation: the icon of a file; none here.
package com.intellij.ide.presentation;

import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.Icon;

public final class VirtualFilePresentation {
  private VirtualFilePresentation() {
  }

  public static Icon getIcon(VirtualFile file) {
    return null;
  }
}
