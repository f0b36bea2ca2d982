/*
 * Plain section. The name is declared non-null while the body is nullable, so a section may carry
 * a name but no body.
 */
package com.jetbrains.php.phpt.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpTSection extends PhpTElement {

  @Nullable
  PhpTSectionBody getSectionBody();

  @NotNull
  PhpTSectionName getSectionName();
}
