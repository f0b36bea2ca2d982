// Stand-in for the IDE platform's PsiDocumentManager: links the text documents of files to their PSI trees.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;

public abstract class PsiDocumentManager {
  public static PsiDocumentManager getInstance(Project project) {
    return project.getService(PsiDocumentManager.class);
  }

  public abstract Document getDocument(PsiFile file);

  public abstract PsiFile getPsiFile(Document document);

  public void commitDocument(Document document) {
  }

  /** Drops the PSI of the files so that it is built again (nothing is kept here). */
  public void reparseFiles(java.util.Collection<? extends com.intellij.openapi.vfs.VirtualFile> files, boolean includeOpenFiles) {
  }

  public void commitAllDocuments() {
  }

  public void doPostponedOperationsAndUnblockDocument(Document document) {
  }

  public void performForCommittedDocument(Document document, Runnable action) {
    action.run();
  }

  public boolean isCommitted(Document document) {
    return true;
  }

  public boolean isDocumentBlockedByPsi(Document document) {
    return false;
  }

  public boolean isUncommited(Document document) {
    return false;
  }
}
