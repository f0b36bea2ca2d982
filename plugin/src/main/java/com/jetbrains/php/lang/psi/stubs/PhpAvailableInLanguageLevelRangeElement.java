package com.jetbrains.php.lang.psi.stubs;

import org.jetbrains.annotations.Nullable;

/**
 * An element (or its stub) that exists only from and/or up to some PHP language level, as its
 * attributes say; the levels are kept as their version text.
 */
public interface PhpAvailableInLanguageLevelRangeElement {
  @Nullable
  String getAvailableInLanguageLevelFrom();

  @Nullable
  String getAvailableInLanguageLevelTo();
}
