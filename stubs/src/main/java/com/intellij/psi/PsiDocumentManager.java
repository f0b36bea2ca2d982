// Stand-in for the IDE platform's PsiDocumentManager: the document of a PSI file; here the file's own text.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;

public class PsiDocumentManager {
  private static final PsiDocumentManager INSTANCE = new PsiDocumentManager();

  public static PsiDocumentManager getInstance(Project project) {
    return INSTANCE;
  }

  public Document getDocument(PsiFile file) {
    return file instanceof Document ? (Document)file : null;
  }
}
