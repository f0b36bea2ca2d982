package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

import org.jetbrains.annotations.Nullable;

public interface PhpDocParamTag extends PhpDocTag {
  /**
   * May be null, so callers must check it before use.
   */
  @Nullable
  String getName();

  boolean isOptional();

  /**
   * The name of the variable the tag describes, without the $, or null.
   */
  @Nullable
  String getVarName();

  /**
   * Whether the tag describes a variadic parameter (...$x).
   */
  boolean isVariadic();
}
