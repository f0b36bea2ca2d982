// Stand-in for the IDE platform's FormattingDocumentModelImpl: the document of a file as the formatter sees it.
package com.intellij.psi.formatter;

import com.intellij.formatting.FormattingDocumentModel;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

public class FormattingDocumentModelImpl implements FormattingDocumentModel {
  private final Document myDocument;
  private final PsiFile myFile;

  public FormattingDocumentModelImpl(Document document, PsiFile file) {
    myDocument = document;
    myFile = file;
  }

  public static FormattingDocumentModelImpl createOn(PsiFile file) {
    return new FormattingDocumentModelImpl(getDocumentToBeUsedFor(file), file);
  }

  /** The file's document, or null when it has none. */
  public static Document getDocumentToBeUsedFor(PsiFile file) {
    return PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
  }

  @Override
  public Document getDocument() {
    return myDocument;
  }

  @Override
  public int getTextLength() {
    return myDocument != null ? myDocument.getText().length() : myFile.getTextLength();
  }
}
