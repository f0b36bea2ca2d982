// Stand-in for the IDE platform's FileDocumentManager: the documents of files, made from the file's text when first
// asked for; saving writes a changed document back to its file. As in the IDE, a file's byte-order mark is no part of its
// document's text, and saving writes it back.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDocumentManager {
  private static final FileDocumentManager INSTANCE = new FileDocumentManager();

  private final Map<VirtualFile, Document> myDocuments = new ConcurrentHashMap<>();
  private final Map<Document, String> mySavedText = new ConcurrentHashMap<>();
  /** The files that start with a UTF-8 byte-order mark. */
  private final java.util.Set<VirtualFile> myMarked = ConcurrentHashMap.newKeySet();

  public static FileDocumentManager getInstance() {
    return INSTANCE;
  }

  /** The file's document, or null for a directory or an unreadable file. */
  public Document getDocument(VirtualFile file) {
    if (file == null || file.isDirectory()) return null;
    Document document = myDocuments.get(file);
    if (document != null) return document;
    try {
      String text = new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
      boolean marked = text.startsWith("\uFEFF");
      if (marked) myMarked.add(file); else myMarked.remove(file);
      text = text.substring(marked ? 1 : 0);
      document = EditorFactory.getInstance().createDocument(text);
      mySavedText.put(document, text);
      Document old = myDocuments.putIfAbsent(file, document);
      return old != null ? old : document;
    }
    catch (IOException e) {
      return null;
    }
  }

  public Document getCachedDocument(VirtualFile file) {
    return myDocuments.get(file);
  }

  public VirtualFile getFile(Document document) {
    for (Map.Entry<VirtualFile, Document> entry : myDocuments.entrySet()) {
      if (entry.getValue() == document) return entry.getKey();
    }
    return null;
  }

  public boolean isDocumentUnsaved(Document document) {
    return !document.getText().equals(mySavedText.get(document));
  }

  /** The documents whose text differs from their file's. */
  public Document[] getUnsavedDocuments() {
    return myDocuments.values().stream().filter(this::isDocumentUnsaved).toArray(Document[]::new);
  }

  public boolean isFileModified(VirtualFile file) {
    Document document = myDocuments.get(file);
    return document != null && isDocumentUnsaved(document);
  }

  /** Writes the document to its file when it changed. */
  public void saveDocument(Document document) {
    VirtualFile file = getFile(document);
    if (file == null || !isDocumentUnsaved(document)) return;
    try {
      file.setBinaryContent(((myMarked.contains(file) ? "\uFEFF" : "") + document.getText()).getBytes(StandardCharsets.UTF_8));
      mySavedText.put(document, document.getText());
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void saveAllDocuments() {
    for (Document document : myDocuments.values()) saveDocument(document);
  }

  /** Forgets the file's document, so it is read again from the file next time. */
  public void reloadFromDisk(Document document, Project project) {
    VirtualFile file = getFile(document);
    if (file != null) myDocuments.remove(file);
    mySavedText.remove(document);
  }

  public void reloadFiles(VirtualFile... files) {
    for (VirtualFile file : files) {
      Document document = myDocuments.remove(file);
      if (document != null) mySavedText.remove(document);
    }
  }
}
