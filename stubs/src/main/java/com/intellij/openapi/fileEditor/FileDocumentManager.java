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


  private final java.util.Map<com.intellij.openapi.vfs.VirtualFile, com.intellij.openapi.editor.Document> myDocuments =
    java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

  /** The document of a file, read from its contents on first use; null for a folder or an unreadable file. */
  public com.intellij.openapi.editor.Document getDocument(com.intellij.openapi.vfs.VirtualFile file) {
    if (file == null || file.isDirectory()) return null;
    return myDocuments.computeIfAbsent(file, f -> {
      try {
        return com.intellij.openapi.editor.EditorFactory.getInstance().createDocument(new String(f.contentsToByteArray(), f.getCharset()));
      }
      catch (java.io.IOException e) {
        return null;
      }
    });
  }

  /** The file a document was read from, or null. */
  public com.intellij.openapi.vfs.VirtualFile getFile(com.intellij.openapi.editor.Document document) {
    synchronized (myDocuments) {
      for (java.util.Map.Entry<com.intellij.openapi.vfs.VirtualFile, com.intellij.openapi.editor.Document> e : myDocuments.entrySet()) {
        if (e.getValue() == document) return e.getKey();
      }
    }
    return null;
  }

  /** Whether the file's document has changes not yet written; documents are not written back here. */
  public boolean isFileModified(com.intellij.openapi.vfs.VirtualFile file) {
    return false;
  }

  public void saveDocument(com.intellij.openapi.editor.Document document) {
  }
}
