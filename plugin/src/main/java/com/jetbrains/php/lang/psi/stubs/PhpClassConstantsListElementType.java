package com.jetbrains.php.lang.psi.stubs;

import org.jetbrains.annotations.NotNull;

/**
 * Stub element type of lists of class constants declared together: the same stubs and PSI as
 * field lists, under an element type of its own.
 */
public class PhpClassConstantsListElementType extends PhpClassFieldsListElementType {
  public PhpClassConstantsListElementType(@NotNull String debugName) {
    super(debugName);
  }
}
