/*
 * The directives bounding an @php block: the opening one always exists, the closing may not.
 */
package com.jetbrains.php.blade.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An @php ... @endphp block.
 */
public interface BladePsiPhpBlock extends BladeTranslatableElement {
  @NotNull
  BladePsiDirective getOpeningDirective();

  @Nullable
  BladePsiDirective getClosingDirective();
}
