/*
 * Base for statements with a single argument, such as the subject of a switch: the argument is the
 * first PHP PSI child, with a leading PhpDoc comment skipped.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StatementWithArgument;

import org.jetbrains.annotations.Nullable;

public class StatementWithArgumentImpl extends StatementImpl implements StatementWithArgument {
  /**
   * Shared filter for getNextSiblingByCondition that accepts PHP PSI elements other than PhpDoc
   * comments.
   */
  private static final Condition<PsiElement> ARGUMENT = element -> isArgument(element);

  public StatementWithArgumentImpl(ASTNode node) {
    super(node);
  }

  @Nullable
  @Override
  public PsiElement getArgument() {
    // A PhpDoc comment before the argument would otherwise come back as the first PHP PSI child,
    // so only in that case does the search move on to the next sibling passing ARGUMENT. Null when
    // there is no such child.
    PsiElement argument = getFirstPsiChild();
    if (argument instanceof PhpDocComment) {
      argument = BasicPhpPsiUtil.getNextSiblingByCondition(argument, ARGUMENT);
    }
    return argument;
  }

  private static boolean isArgument(PsiElement e) {
    return e instanceof PhpPsiElement && !(e instanceof PhpDocComment);
  }
}
