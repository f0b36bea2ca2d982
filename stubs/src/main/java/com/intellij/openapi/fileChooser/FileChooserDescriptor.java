// Stand-in for the IDE platform's FileChooserDescriptor: what a file chooser offers and its texts.
package com.intellij.openapi.fileChooser;

public class FileChooserDescriptor {
  private String myTitle;
  private String myDescription;
  private boolean myChooseFiles = true;
  private boolean myChooseFolders;

  public FileChooserDescriptor() {
  }

  public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders) {
    myChooseFiles = chooseFiles;
    myChooseFolders = chooseFolders;
  }

  /** Files, folders, jars (as files / as folders), jar contents, several at once: only the first two matter here. */
  public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars,
                               boolean chooseJarsAsFiles, boolean chooseJarContents, boolean chooseMultiple) {
    // The jar, jar-content and multiple-choice flags are dropped in this stub, unlike the
    // platform, where the descriptor keeps and reports them.
    this(chooseFiles, chooseFolders);
  }

  public boolean isChooseFiles() {
    return myChooseFiles;
  }

  public boolean isChooseFolders() {
    return myChooseFolders;
  }

  public FileChooserDescriptor withTitle(String title) {
    myTitle = title;
    return this;
  }

  public FileChooserDescriptor withDescription(String description) {
    myDescription = description;
    return this;
  }

  public void setTitle(String title) {
    myTitle = title;
  }

  public void setDescription(String description) {
    myDescription = description;
  }

  public FileChooserDescriptor withExtensionFilter(com.intellij.ide.highlighter.XmlFileType fileType) {
    // The file type is ignored in this stub, so nothing is filtered by extension, unlike the
    // platform, which limits the chooser to that type.
    return this;
  }

  public String getTitle() {
    return myTitle;
  }

  public String getDescription() {
    return myDescription;
  }

  private com.intellij.openapi.util.Condition<? super com.intellij.openapi.vfs.VirtualFile> myFileFilter;
  private java.util.List<com.intellij.openapi.vfs.VirtualFile> myRoots = new java.util.ArrayList<>();
  private boolean myShowFileSystemRoots = true;

  public FileChooserDescriptor withFileFilter(com.intellij.openapi.util.Condition<? super com.intellij.openapi.vfs.VirtualFile> filter) {
    myFileFilter = filter;
    return this;
  }

  public FileChooserDescriptor withRoots(java.util.List<? extends com.intellij.openapi.vfs.VirtualFile> roots) {
    myRoots = new java.util.ArrayList<>(roots);
    return this;
  }

  public java.util.List<com.intellij.openapi.vfs.VirtualFile> getRoots() {
    return myRoots;
  }

  public boolean isShowFileSystemRoots() {
    return myShowFileSystemRoots;
  }

  public void setShowFileSystemRoots(boolean showFileSystemRoots) {
    myShowFileSystemRoots = showFileSystemRoots;
  }

  /** Whether the chooser lists the file; hidden files only when asked to show them. */
  public boolean isFileVisible(com.intellij.openapi.vfs.VirtualFile file, boolean showHiddenFiles) {
    return showHiddenFiles || !file.getName().startsWith(".");
  }

  public boolean isFileSelectable(com.intellij.openapi.vfs.VirtualFile file) {
    return file != null && (myFileFilter == null || myFileFilter.value(file)) && (file.isDirectory() ? isChooseFolders() : isChooseFiles());
  }
}
