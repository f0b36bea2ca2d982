/*
 * Unwraps a PHP while loop through the inherited doUnwrap, replacing the loop with its body.
 */
package com.jetbrains.php.refactoring.unwrap;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.While;

import org.jetbrains.annotations.Nullable;

public class PhpWhileUnwrapper extends PhpUnwrapper {
  public PhpWhileUnwrapper() {
    super(PhpBundle.message("unwrap.while"));
  }

  @Override
  public boolean isApplicableTo(PsiElement e) {
    return e instanceof While;
  }

  @Nullable
  @Override
  public IElementType getClosingElementType() {
    // endwhile lets a body like 'while ($x): foo(); endwhile;' be extracted through the
    // alternative-syntax path.
    return PhpTokenTypes.kwENDWHILE;
  }
}
