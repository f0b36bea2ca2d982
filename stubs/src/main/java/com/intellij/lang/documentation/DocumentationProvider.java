// Stand-in for the IDE platform's DocumentationProvider: quick info and documentation of PSI elements.
package com.intellij.lang.documentation;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocCommentBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.function.Consumer;

/**
 * Every method has a default that gives null or does nothing, so an implementation overrides only
 * the lookups it supports.
 */
public interface DocumentationProvider {
  default String getQuickNavigateInfo(PsiElement element, PsiElement originalElement) {
    return null;
  }

  default String generateDoc(PsiElement element, PsiElement originalElement) {
    return null;
  }

  default PsiElement getDocumentationElementForLookupItem(PsiManager psiManager, Object object, PsiElement element) {
    return null;
  }

  default String generateRenderedDoc(PsiDocCommentBase comment) {
    return null;
  }

  default void collectDocComments(PsiFile file, Consumer<? super PsiDocCommentBase> sink) {
  }

  default PsiElement getDocumentationElementForLink(PsiManager psiManager, String link, PsiElement context) {
    return null;
  }

  default PsiElement getCustomDocumentationElement(Editor editor, PsiFile file, PsiElement contextElement, int targetOffset) {
    return null;
  }
}
