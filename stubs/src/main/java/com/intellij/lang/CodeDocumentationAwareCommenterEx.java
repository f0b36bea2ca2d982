// Stand-in for the IDE platform's CodeDocumentationAwareCommenterEx: a doc-aware commenter that also tells doc comment text apart.
package com.intellij.lang;

import com.intellij.psi.PsiElement;

public interface CodeDocumentationAwareCommenterEx extends CodeDocumentationAwareCommenter {
  boolean isDocumentationCommentText(PsiElement element);
}
