// Stand-in for the IDE platform's PsiDocumentManagerImpl: checks that a file's tree and its document agree.
package com.intellij.psi.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public final class PsiDocumentManagerImpl {
  private PsiDocumentManagerImpl() {
  }

  /** Whether the file's text is the document's text. */
  public static boolean checkConsistency(@NotNull PsiFile file, @NotNull Document document) {
    return file.getText().contentEquals(document.getCharsSequence());
  }
}
