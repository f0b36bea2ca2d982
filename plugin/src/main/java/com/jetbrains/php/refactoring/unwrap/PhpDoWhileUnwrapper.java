/*
 * Unwraps a PHP do-while loop through the inherited doUnwrap, which moves the loop body out and
 * then deletes the loop.
 */
package com.jetbrains.php.refactoring.unwrap;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.DoWhile;

import org.jetbrains.annotations.Nullable;

public class PhpDoWhileUnwrapper extends PhpUnwrapper {
  public PhpDoWhileUnwrapper() {
    super(PhpBundle.message("unwrap.dowhile"));
  }

  @Nullable
  @Override
  public IElementType getClosingElementType() {
    // Null sends every group body down the brace path, because a do-while has no colon-and-keyword
    // form.
    return null;
  }

  @Override
  public boolean isApplicableTo(PsiElement e) {
    return e instanceof DoWhile;
  }
}
