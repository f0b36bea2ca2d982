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

  /** Writes the document to its file; documents are not kept apart from files here. */
  public void saveDocument(com.intellij.openapi.editor.Document document) {
  }
}
