/*
 * Section whose body hosts injected text. Both the body and the name are declared non-null, so
 * callers need no null checks.
 */
package com.jetbrains.php.phpt.psi;

import org.jetbrains.annotations.NotNull;

public interface PhpTInjectedSection extends PhpTElement {

  @NotNull
  PhpTInjectedBody getInjectedBody();

  @NotNull
  PhpTInjectedSectionName getInjectedSectionName();
}
