// Stand-in for the IDE platform's LocalFileSystem: virtual files of the local disk, read through java.io.
package com.intellij.openapi.vfs;

import java.io.File;

public class LocalFileSystem {
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();

  public static LocalFileSystem getInstance() {
    return INSTANCE;
  }

  public VirtualFile findFileByPath(String path) {
    return find(new File(path));
  }

  public VirtualFile refreshAndFindFileByPath(String path) {
    return findFileByPath(path);
  }

  private static VirtualFile find(File file) {
    return file.exists() ? new IoFile(file.getAbsoluteFile()) : null;
  }

  private static final class IoFile extends VirtualFile {
    private final File myFile;

    IoFile(File file) {
      myFile = file;
    }

    @Override
    public String getName() {
      return myFile.getName();
    }

    @Override
    public String getPath() {
      return myFile.getPath().replace(File.separatorChar, '/');
    }

    @Override
    public void refresh(boolean asynchronous, boolean recursive) {
    }

    @Override
    public boolean isDirectory() {
      return myFile.isDirectory();
    }

    @Override
    public VirtualFile findChild(String name) {
      return find(new File(myFile, name));
    }

    @Override
    public VirtualFile findFileByRelativePath(String relativePath) {
      return find(new File(myFile, relativePath));
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof IoFile other && myFile.equals(other.myFile);
    }

    @Override
    public int hashCode() {
      return myFile.hashCode();
    }
  }
}
