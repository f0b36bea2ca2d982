// Stand-in for the IDE platform's VfsImplUtil: file lookups through the IDE's file records, which the stand-in does not keep.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;

public final class VfsImplUtil {
  private VfsImplUtil() {
  }

  public static VirtualFile findFileByPath(NewVirtualFileSystem fs, String path) {
    return null;
  }

  public static VirtualFile findFileByPathIfCached(NewVirtualFileSystem fs, String path) {
    return null;
  }

  public static VirtualFile refreshAndFindFileByPath(NewVirtualFileSystem fs, String path) {
    return null;
  }

  public static Pair<NewVirtualFile, NewVirtualFile> findCachedFileByPath(NewVirtualFileSystem fs, String path) {
    return Pair.create(null, null);
  }
}
