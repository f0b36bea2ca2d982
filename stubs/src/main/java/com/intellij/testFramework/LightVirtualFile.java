// Stand-in for the IDE platform's LightVirtualFile: an in-memory file, possibly made from another file, with a language.
package com.intellij.testFramework;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

import java.nio.charset.StandardCharsets;

public class LightVirtualFile extends VirtualFile {
  private final String myName;
  private final CharSequence myContent;
  private Language myLanguage;
  private VirtualFile myOriginalFile;
  private com.intellij.openapi.fileTypes.FileType myFileType;

  public LightVirtualFile(String name) {
    this(name, "");
  }

  public LightVirtualFile(String name, CharSequence content) {
    myName = name;
    myContent = content;
  }

  public LightVirtualFile(String name, Language language, CharSequence content) {
    this(name, content);
    myLanguage = language;
  }

  public LightVirtualFile(String name, com.intellij.openapi.fileTypes.FileType fileType, CharSequence content) {
    this(name, content);
    myFileType = fileType;
  }

  @Override
  public com.intellij.openapi.fileTypes.FileType getFileType() {
    return myFileType != null ? myFileType : super.getFileType();
  }

  public Language getLanguage() {
    return myLanguage;
  }

  public void setLanguage(Language language) {
    myLanguage = language;
  }

  public VirtualFile getOriginalFile() {
    return myOriginalFile;
  }

  public void setOriginalFile(VirtualFile originalFile) {
    myOriginalFile = originalFile;
  }

  @Override public String getName() { return myName; }
  @Override public String getPath() { return "/" + myName; }
  /** The file system of files in memory (the IDE's calls its protocol "mock"); no path leads to one of them. */
  private static final VirtualFileSystem IN_MEMORY = new VirtualFileSystem() {
    @Override public String getProtocol() { return "mock"; }
    @Override public VirtualFile findFileByPath(String path) { return null; }
  };

  @Override public VirtualFileSystem getFileSystem() { return IN_MEMORY; }
  @Override public VirtualFile getParent() { return null; }
  @Override public VirtualFile[] getChildren() { return VirtualFile.EMPTY_ARRAY; }
  @Override public boolean isDirectory() { return false; }
  /**
   * Always encodes as UTF-8 here, whereas the platform's file uses its own charset setting.
   */
  @Override public byte[] contentsToByteArray() { return myContent.toString().getBytes(StandardCharsets.UTF_8); }
}
