// Stand-in for the IDE platform's FileAttributes: kind, size, time and writability of a file.
package com.intellij.openapi.util.io;

public final class FileAttributes {
  public final boolean directory;
  public final boolean special;
  public final boolean symlink;
  public final boolean hidden;
  public final long length;
  public final long lastModified;
  public final boolean writable;

  public FileAttributes(boolean directory, boolean special, boolean symlink, boolean hidden, long length, long lastModified,
                        boolean writable) {
    this.directory = directory;
    this.special = special;
    this.symlink = symlink;
    this.hidden = hidden;
    this.length = length;
    this.lastModified = lastModified;
    this.writable = writable;
  }

  public boolean isDirectory() {
    return directory;
  }

  public boolean isWritable() {
    return writable;
  }

  public boolean isSymLink() {
    return symlink;
  }
}
