// Stand-in for the IDE platform's CodeDocumentationAwareCommenter: a commenter that also knows the language's comment tokens and doc comments.
package com.intellij.lang;

import com.intellij.psi.PsiComment;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.Nullable;

public interface CodeDocumentationAwareCommenter extends Commenter {
  @Nullable IElementType getLineCommentTokenType();

  @Nullable IElementType getBlockCommentTokenType();

  @Nullable IElementType getDocumentationCommentTokenType();

  @Nullable String getDocumentationCommentPrefix();

  @Nullable String getDocumentationCommentLinePrefix();

  @Nullable String getDocumentationCommentSuffix();

  boolean isDocumentationComment(PsiComment element);
}
