package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

import org.jetbrains.annotations.Nullable;

public interface PhpDocParamTag extends PhpDocTag {
  /**
   * May be null, so callers must check it before use.
   */
  @Nullable
  String getName();

  boolean isOptional();
}
