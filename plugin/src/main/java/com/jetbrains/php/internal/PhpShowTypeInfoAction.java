/*
 * Internal action that shows the resolved type of the PHP element at the caret or selection, or
 * reports that the element is not typed.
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
  protected String getInformationHint(@NotNull PhpPsiElement element) {
    if (element instanceof PhpTypedElement) {
      PhpTypedElement typedElement = (PhpTypedElement) element;
      PhpType type = typedElement.getType();
      // The type is passed through global with the project before rendering, and the result
      // replaces the local value.
      type = type.global(element.getProject());
      String typePresentation = type.toStringResolved();
      // An empty rendering is replaced with a readable placeholder, so an information hint is
      // still shown instead of a blank one.
      if (StringUtil.isEmpty(typePresentation)) {
      typePresentation = "Empty Type";
      }
      return typePresentation;
    } else {
      // Elements that are not PhpTypedElement return null here, which makes the base action show
      // getErrorHint.
      return null;
    }
  }

  @Override
  @NotNull
  protected String getErrorHint() {
    return "Selection doesn't contain a PhpTypedElement";
  }
}
