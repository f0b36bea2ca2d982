/*
 * Unwraps a PHP for loop through the inherited doUnwrap, leaving its body where the loop stood.
 */
package com.jetbrains.php.refactoring.unwrap;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.For;

import org.jetbrains.annotations.Nullable;

public class PhpForUnwrapper extends PhpUnwrapper {
  @Override
  public boolean isApplicableTo(PsiElement e) {
    return e instanceof For;
  }

  public PhpForUnwrapper() {
    super(PhpBundle.message("unwrap.for"));
  }

  @Nullable
  @Override
  public IElementType getClosingElementType() {
    // endfor lets a body like 'for (...): foo(); endfor;' be extracted through the
    // alternative-syntax path.
    return PhpTokenTypes.kwENDFOR;
  }
}
