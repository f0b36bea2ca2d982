package com.jetbrains.php.lang.psi.stubs;

import org.jetbrains.annotations.Nullable;

/**
 * A stub that keeps the language-level dependent types of its element.
 */
public interface PhpLanguageTypeMapOwnerStub {
  @Nullable
  PhpLanguageTypeMap getLanguageTypeMap();
}
