// Stand-in for the IDE platform's ReferencesCodeVisionProvider: a code vision hint above declarations (references count); the host draws nothing here.
package com.intellij.codeInsight.hints.codeVision;

import com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.awt.event.MouseEvent;
import java.util.List;

public abstract class ReferencesCodeVisionProvider {
  public abstract boolean acceptsFile(PsiFile file);

  public abstract boolean acceptsElement(PsiElement element);

  /** The hint text for the element, or null for none. */
  public abstract String getHint(PsiElement element, PsiFile file);

  public void handleClick(Editor editor, PsiElement element, MouseEvent event) {
  }

  public void logClickToFUS(PsiElement element, String hint) {
  }

  public abstract List<CodeVisionRelativeOrdering> getRelativeOrderings();

  public abstract String getId();
}
