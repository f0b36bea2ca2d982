/*
 * Documents a constant whose doc comment is found in the surrounding tree: it is the element just
 * before the constant's parent, with at most one whitespace element skipped.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Constant;

import org.jetbrains.annotations.Nullable;

public class PhpConstDocSource extends PhpNamedElementDocSource {
  public PhpConstDocSource(Constant constant, boolean isGenerationForRenderedDoc) {
    super(constant, isGenerationForRenderedDoc);
    // Fills in the inherited doc comment field, so the tag-based answers use this comment.
    myDocComment = getConstDocComment(constant);
  }

  public static
  @Nullable
  PhpDocComment getConstDocComment(PsiElement element) {
    PsiElement parentElement = element.getParent();
    if (parentElement != null) {
      PsiElement sibling = parentElement.getPrevSibling();
      // Only one whitespace element is skipped. For comment, whitespace, declaration the comment
      // is found; any other element in between gives null.
      if (sibling instanceof PsiWhiteSpace) {
        sibling = sibling.getPrevSibling();
      }

      if (sibling != null && sibling instanceof PhpDocComment) {
        return (PhpDocComment)sibling;
      }
    }
    return null;
  }
}
