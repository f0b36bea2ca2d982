// Stand-in for the IDE platform's EmbeddedCssProvider: whether CSS is embedded in files of a language.
package com.intellij.psi.css;

import com.intellij.lang.Language;

import org.jetbrains.annotations.NotNull;

public abstract class EmbeddedCssProvider {
  public abstract boolean enableEmbeddedCssFor(@NotNull Language language);
}
