/*
 * Base for the if-family unwrappers. In colon-form if statements a body can end at endif or run
 * straight into an else or elseif, and this class counts all three as closing elements.
 */
package com.jetbrains.php.refactoring.unwrap;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.Nullable;

public abstract class PhpIfBaseUnwrapper extends PhpUnwrapper {
  public PhpIfBaseUnwrapper(String description) {
    super(description);
  }

  @Nullable
  @Override
  public IElementType getClosingElementType() {
    return PhpTokenTypes.kwENDIF;
  }

  @Override
  public boolean isClosingElement(PsiElement element) {
    // Needed because in 'if ($a): x(); else: y(); endif;' the first body is followed by else, not
    // by endif.
    return super.isClosingElement(element) || isIfClosingToken(element);
  }

  private static boolean isIfClosingToken(@Nullable PsiElement element) {
    return PhpPsiUtil.isOfType(element, PhpElementTypes.ELSE) ||
        PhpPsiUtil.isOfType(element, PhpElementTypes.ELSE_IF);
  }
}
