// Stand-in for the IDE platform's VfsImplUtil: file lookups through the IDE's file records, which the stand-in does not keep:
// a file of an archive file system is found at its path (under a local archive file) where the file system says it exists.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;

public final class VfsImplUtil {
  private VfsImplUtil() {
  }

  public static VirtualFile findFileByPath(NewVirtualFileSystem fs, String path) {
    // An archive's files lie under the archive, a local file: a path with none on its way has no file.
    java.nio.file.Path archive = java.nio.file.Path.of(path);
    while (archive != null && !java.nio.file.Files.isRegularFile(archive)) archive = archive.getParent();
    if (archive == null) return null;
    VirtualFile file = new PathFile(fs, path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
    return file.isValid() ? file : null;
  }

  public static VirtualFile findFileByPathIfCached(NewVirtualFileSystem fs, String path) {
    return findFileByPath(fs, path);
  }

  public static VirtualFile refreshAndFindFileByPath(NewVirtualFileSystem fs, String path) {
    return findFileByPath(fs, path);
  }

  public static Pair<NewVirtualFile, NewVirtualFile> findCachedFileByPath(NewVirtualFileSystem fs, String path) {
    return Pair.create(null, null);
  }

  /** The file at a path of a file system, as the file system tells of it; files at the same path are equal. */
  private static final class PathFile extends NewVirtualFile {
    private final NewVirtualFileSystem myFs;
    private final String myPath;

    PathFile(NewVirtualFileSystem fs, String path) {
      myFs = fs;
      myPath = path;
    }

    @Override
    public String getName() {
      return myPath.substring(myPath.lastIndexOf('/') + 1);
    }

    @Override
    public String getPath() {
      return myPath;
    }

    @Override
    public NewVirtualFileSystem getFileSystem() {
      return myFs;
    }

    /** The folder within the archive; none above its root. */
    @Override
    public VirtualFile getParent() {
      return myPath.equals(myFs.extractRootPath(myPath)) ? null : findFileByPath(myFs, myPath.substring(0, myPath.lastIndexOf('/')));
    }

    @Override
    public VirtualFile[] getChildren() {
      String[] names = myFs.list(this);
      VirtualFile[] children = new VirtualFile[names == null ? 0 : names.length];
      for (int i = 0; i < children.length; i++) children[i] = new PathFile(myFs, myPath + "/" + names[i]);
      return children;
    }

    @Override
    public boolean isDirectory() {
      return myFs.isDirectory(this);
    }

    @Override
    public byte[] contentsToByteArray() throws java.io.IOException {
      return myFs.contentsToByteArray(this);
    }

    @Override
    public boolean isValid() {
      return myFs.exists(this);
    }

    @Override
    public boolean isWritable() {
      return false;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof PathFile other && other.myFs == myFs && other.myPath.equals(myPath);
    }

    @Override
    public int hashCode() {
      return myPath.hashCode();
    }
  }
}
