package com.jetbrains.php.config;

import com.intellij.openapi.options.SearchableConfigurable;

import org.jetbrains.annotations.NotNull;

/**
 * A searchable configurable that declares which settings theme it belongs to.
 */
public interface PhpThemedConfigurable extends SearchableConfigurable {
  /**
   * @return the theme this configurable belongs to
   */
  @NotNull
  Theme getTheme();

  /**
   * Declaration order sets ordinal() and compareTo() order, so inserting or reordering constants
   * changes both.
   */
  static enum Theme {
    CORE,
    TOOLS,
    FRAMEWORK_INTEGRATION_TITLE_ELEMENT,
    FRAMEWORKS,
    OTHERS
  }
}
