/*
 * Supplies the hint text for an internal action on a selected PHP element. A typed element gets
 * its globally resolved type as text, other elements get null, and getErrorHint gives the message
 * that names the expected element kind.
 */
package com.jetbrains.php.internal;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpShowTypeInfoAction extends PhpPsiElementInternalAction<PhpPsiElement> {

  public PhpShowTypeInfoAction() {
    super(PhpPsiElement.class);
  }

  @Override
  @Nullable
  protected String getInformationHint(@NotNull PhpPsiElement typedElement) {
    if (typedElement instanceof PhpTypedElement) {
      PhpType elementType = ((PhpTypedElement)typedElement).getType().global(typedElement.getProject());
      String typePresentation = elementType.toStringResolved();
      // An empty resolved presentation becomes a fixed placeholder, so the hint is never blank.
      return StringUtil.isEmpty(typePresentation) ? "Empty Type" : typePresentation;
    }

    return null;
  }

  @NotNull
  protected String getErrorHint() {
    return "Selection doesn't contain a PhpTypedElement";
  }

}
