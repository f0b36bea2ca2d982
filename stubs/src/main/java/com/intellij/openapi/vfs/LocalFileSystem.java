// Stand-in for the IDE platform's LocalFileSystem: virtual files of the local disk, read through java.io.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class LocalFileSystem extends VirtualFileSystem {
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();

  public static LocalFileSystem getInstance() {
    return INSTANCE;
  }

  @Override
  public String getProtocol() {
    return "file";
  }

  @Override
  public VirtualFile findFileByPath(String path) {
    return find(new File(path));
  }

  public VirtualFile findFileByIoFile(File file) {
    return find(file);
  }

  public VirtualFile refreshAndFindFileByIoFile(File file) {
    return find(file);
  }

  private static final java.util.Map<File, VirtualFile> ourFiles = new java.util.concurrent.ConcurrentHashMap<>();

  /** One instance per path, as the IDE keeps it, so user data put on a file stays with it: "./X.php" and "X.php" are one file. */
  private static VirtualFile find(File file) {
    return file.exists() ? ourFiles.computeIfAbsent(file.toPath().toAbsolutePath().normalize().toFile(), IoFile::new) : null;
  }

  private static final class IoFile extends com.intellij.openapi.vfs.newvfs.NewVirtualFile {
    private File myFile;
    /** Kept when the file moves, so that what is kept by the file is still found by it. */
    private final int myHashCode;

    IoFile(File file) {
      myFile = file;
      myHashCode = file.hashCode();
    }

    /** Moves the file on disk into the folder; it stays this file, at its new path. */
    @Override
    public void move(Object requestor, VirtualFile newParent) throws IOException {
      moveTo(new File(((IoFile)newParent).myFile, myFile.getName()));
    }

    /** Renames the file on disk in its folder; it stays this file, with its new name. */
    @Override
    public void rename(Object requestor, String newName) throws IOException {
      moveTo(new File(myFile.getParentFile(), newName));
    }

    private void moveTo(File moved) throws IOException {
      Files.move(myFile.toPath(), moved.toPath());
      ourFiles.remove(myFile);
      myFile = moved;
      ourFiles.put(moved, this);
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
    public VirtualFileSystem getFileSystem() {
      return INSTANCE;
    }

    @Override
    public VirtualFile getParent() {
      File parent = myFile.getParentFile();
      return parent == null ? null : find(parent);
    }

    @Override
    public VirtualFile[] getChildren() {
      File[] files = myFile.listFiles();
      if (files == null) return EMPTY_ARRAY;
      VirtualFile[] children = new VirtualFile[files.length];
      for (int i = 0; i < files.length; i++) children[i] = find(files[i]);
      return children;
    }

    @Override
    public byte[] contentsToByteArray() throws IOException {
      return Files.readAllBytes(myFile.toPath());
    }

    @Override
    public boolean isInLocalFileSystem() {
      return true;
    }

    @Override
    public boolean isValid() {
      return myFile.exists();
    }

    @Override
    public boolean isDirectory() {
      return myFile.isDirectory();
    }

    /** The file's last change on disk, so that what is kept of its content is made again when it changes. */
    @Override
    public long getModificationStamp() {
      return myFile.lastModified();
    }

    @Override
    public long getTimeStamp() {
      return myFile.lastModified();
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
      return myHashCode;
    }
  }

  public VirtualFile findFileByNioFile(java.nio.file.Path path) {
    return find(path.toFile());
  }

  public VirtualFile refreshAndFindFileByNioFile(java.nio.file.Path path) {
    return findFileByNioFile(path);
  }

  /** Reloads the files from disk, then runs the callback; the stand-in reads files afresh anyway, so it only runs the callback. */
  public void refreshFiles(Iterable<? extends VirtualFile> files, boolean async, boolean recursive, Runnable onFinish) {
    if (onFinish != null) onFinish.run();
  }
}
