// Stand-in for the IDE platform's PathMacroFilter: tells the settings store which attributes keep literal paths.
package com.intellij.openapi.application;

import org.jdom.Attribute;
import org.jetbrains.annotations.NotNull;

public abstract class PathMacroFilter {
  public boolean skipPathMacros(@NotNull Attribute attribute) {
    return false;
  }
}
