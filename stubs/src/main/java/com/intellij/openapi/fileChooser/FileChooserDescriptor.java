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
    return this;
  }

  public String getTitle() {
    return myTitle;
  }

  public String getDescription() {
    return myDescription;
  }

  public boolean isFileSelectable(com.intellij.openapi.vfs.VirtualFile file) {
    return file != null && (file.isDirectory() ? isChooseFolders() : isChooseFiles());
  }
}
