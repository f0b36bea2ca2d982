/*
 * Represents a PHP parameter list whose parameters are taken to be its non-comment children, with
 * visitor dispatch to the PHP-specific callback.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ParameterListImpl extends PhpPsiElementImpl implements ParameterList {

  /**
   * Shared, stateless filter that accepts every child except comments.
   */
  private static final Condition<PsiElement> PSI_COMMENT_CONDITION = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement psiElement) {
      return !(psiElement instanceof PsiComment);
    }
  };

  public ParameterListImpl(ASTNode astNode) {
    super(astNode);
  }
  
  @NotNull
  public PsiElement[] getParameters() {
    List<PsiElement> parameters = PhpPsiUtil.getChildren(this, PSI_COMMENT_CONDITION);
    // A null list from the helper becomes an empty array, so callers never receive null.
    PsiElement[] psiElements = parameters != null ? parameters.toArray(new PsiElement[parameters.size()]) : PsiElement.EMPTY_ARRAY;
    return psiElements;
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpParameterList(this);
    } else {
      visitor.visitElement(this);
    }

  }
}
