// Stand-in for the IDE platform's FileEditorManagerEvent: which file the selected editor moved from and to.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.EventObject;

public class FileEditorManagerEvent extends EventObject {
  private final VirtualFile myOldFile;
  private final VirtualFile myNewFile;

  public FileEditorManagerEvent(FileEditorManager source, VirtualFile oldFile, VirtualFile newFile) {
    super(source);
    myOldFile = oldFile;
    myNewFile = newFile;
  }

  public FileEditorManager getManager() {
    return (FileEditorManager)getSource();
  }

  public VirtualFile getOldFile() {
    return myOldFile;
  }

  public VirtualFile getNewFile() {
    return myNewFile;
  }
}
