// Stand-in for the IDE platform's FileContentUtilCore: makes the IDE parse files again; no files are parsed here.
package com.intellij.util;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

public final class FileContentUtilCore {
  private FileContentUtilCore() {
  }

  public static void reparseFiles(VirtualFile... files) {
  }

  public static void reparseFiles(Collection<? extends VirtualFile> files) {
  }
}
