package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import org.jetbrains.annotations.NotNull;

/**
 * Stub element type of @param tags; stored like the other tags, while PhpDocPsiCreator builds a
 * param tag for it.
 */
public class PhpDocParamTagElementType extends PhpDocTagElementType {
  public PhpDocParamTagElementType(@NotNull final String debugName) {
    super(debugName);
  }
}
