/*
 * Removes an else branch outright and discards its body, leaving the If and its other branches in
 * place.
 */
package com.jetbrains.php.refactoring.unwrap;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.Else;

import org.jetbrains.annotations.Nullable;

public class PhpElseRemover extends PhpUnwrapper {
  public PhpElseRemover() {
    super(PhpBundle.message("remove.else"));
  }

  @Override
  public boolean isApplicableTo(PsiElement e) {
    return e instanceof Else;
  }

  @Override
  protected void doUnwrap(PsiElement element, Context context) throws IncorrectOperationException {
    // Only the Else node is deleted; nothing is extracted, unlike the else unwrapper that matches
    // the same element.
    context.delete(element);
  }


  @Nullable
  @Override
  public IElementType getClosingElementType() {
    // No extraction happens in doUnwrap here, so doUnwrap never consults this closing type.
    return PhpTokenTypes.kwENDIF;
  }
}
