package com.jetbrains.php.ui;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

/**
 * A settings page that shows a line describing it under its title; null shows none.
 */
public interface PhpConfigurableWithDescription {
  @Nullable
  @Nls
  String getDescription();
}
