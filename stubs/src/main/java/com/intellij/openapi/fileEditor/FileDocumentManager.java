// Stand-in for the IDE platform's FileDocumentManager: writes edited documents to their files (none
// are held in memory here, so there is nothing to save).
package com.intellij.openapi.fileEditor;

public class FileDocumentManager {
  private static final FileDocumentManager INSTANCE = new FileDocumentManager();

  public static FileDocumentManager getInstance() {
    return INSTANCE;
  }

  public void saveAllDocuments() {
  }

  public void reloadFiles(com.intellij.openapi.vfs.VirtualFile... files) {
  }

  /** The document of a file; files are not opened as documents here, so there is none. */
  public com.intellij.openapi.editor.Document getDocument(com.intellij.openapi.vfs.VirtualFile file) {
    return null;
  }

  public void saveDocument(com.intellij.openapi.editor.Document document) {
  }
}
