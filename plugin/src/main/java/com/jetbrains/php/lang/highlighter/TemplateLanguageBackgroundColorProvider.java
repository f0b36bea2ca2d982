package com.jetbrains.php.lang.highlighter;

import com.intellij.openapi.editor.colors.TextAttributesKey;

import org.jetbrains.annotations.Nullable;

/**
 * Gives the background key under which a template language's own text is shown inside PHP files.
 */
public interface TemplateLanguageBackgroundColorProvider {
  @Nullable
  TextAttributesKey getBackgroundColor();
}
