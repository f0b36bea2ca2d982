/*
 * Internal action that shows a named PHP element's getFQN value followed by its runtime PSI class
 * name, for example "FQN: value (ClassName)".
 */
package com.jetbrains.php.internal;

import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpShowFQNInternalAction extends PhpPsiElementInternalAction<PhpNamedElement> {

  public PhpShowFQNInternalAction() {
    super(PhpNamedElement.class);
  }

  @Override
  @Nullable
  protected String getInformationHint(@NotNull PhpNamedElement element) {
    String fqn = element.getFQN();
    return "FQN: " + fqn + " (" + element.getClass().getSimpleName() + ")";
  }

  @Override
  @NotNull
  protected String getErrorHint() {
    return "Element doesn't have FQN";
  }


}
