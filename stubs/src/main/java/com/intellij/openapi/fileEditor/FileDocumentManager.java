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

  /** The document of a text file, read from disk once and kept while the file is; null for directories and unreadable files. */
  public com.intellij.openapi.editor.Document getDocument(com.intellij.openapi.vfs.VirtualFile file) {
    if (file.isDirectory()) return null;
    synchronized (myDocuments) {
      com.intellij.openapi.editor.Document document = myDocuments.get(file);
      if (document == null) {
        try {
          document = com.intellij.openapi.editor.EditorFactory.getInstance()
            .createDocument(new String(file.contentsToByteArray(), java.nio.charset.StandardCharsets.UTF_8));
        }
        catch (java.io.IOException e) {
          return null;
        }
        myDocuments.put(file, document);
      }
      return document;
    }
  }

  /** The file a document was read from, or null for documents of no file. */
  public com.intellij.openapi.vfs.VirtualFile getFile(com.intellij.openapi.editor.Document document) {
    synchronized (myDocuments) {
      for (java.util.Map.Entry<com.intellij.openapi.vfs.VirtualFile, com.intellij.openapi.editor.Document> entry : myDocuments.entrySet()) {
        if (entry.getValue() == document) return entry.getKey();
      }
    }
    return null;
  }
}
