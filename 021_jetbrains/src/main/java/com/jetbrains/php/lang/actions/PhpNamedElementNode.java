/*
 * Wraps a named PHP element as an entry for the platform's member chooser, labelled with the
 * element's name and icon. Its parent node is found by walking up the PSI tree to the nearest
 * named ancestor. A doc-comment @property is the exception: its parent is the class that follows
 * the comment.
 */
package com.jetbrains.php.lang.actions;

import com.intellij.codeInsight.generation.ClassMember;
import com.intellij.codeInsight.generation.MemberChooserObject;
import com.intellij.codeInsight.generation.PsiElementMemberChooserObject;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.Nullable;

public class PhpNamedElementNode extends PsiElementMemberChooserObject implements ClassMember {

  public PhpNamedElementNode(PhpNamedElement psiElement) {
    super(psiElement, psiElement.getName(), psiElement.getIcon());
  }

  @Override
  public MemberChooserObject getParentNodeDelegate() {
    PsiElement childElement = getPsiElement();
    PsiElement element = childElement.getParent();
    // The walk ends at the first named ancestor, at the enclosing doc comment of a @property, or
    // at the root.
    while (element != null && !(element instanceof PhpNamedElement)) {
      // a @property declared in a doc comment belongs to the class following that comment
      if (element instanceof PhpDocComment && childElement instanceof PhpDocProperty)
        break;

      element = element.getParent();
    }
    if (element instanceof PhpDocComment) {
      PhpClass containingClass = findCommentClass((PhpDocComment)element);
      // When no class follows the comment, the node serves as its own parent.
      return containingClass != null ? new PhpNamedElementNode(containingClass) : this;
    }
    return new PhpNamedElementNode((PhpNamedElement)element);
  }

  @Nullable
  private static PhpClass findCommentClass(PhpDocComment doc) {
    // Only later siblings of the comment are scanned, and the first class met wins, so a class
    // that comes before the comment is never chosen.
    for (PsiElement element = doc.getNextSibling(); element != null; element = element.getNextSibling()) {
      if (element instanceof PhpClass) {
        return (PhpClass) element;
      }
    }
    return null;
  }
}
