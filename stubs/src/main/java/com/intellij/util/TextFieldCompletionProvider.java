// Stand-in for the IDE platform's TextFieldCompletionProvider: completion variants for a plain text field (no completion popup here).
package com.intellij.util;

import com.intellij.codeInsight.completion.CompletionResultSet;
import org.jetbrains.annotations.NotNull;

public abstract class TextFieldCompletionProvider {
  protected abstract void addCompletionVariants(@NotNull String text, int offset, @NotNull String prefix, @NotNull CompletionResultSet result);

  /** The part of the text before the offset that completion matches against: from the last space. */
  protected @NotNull String getPrefix(@NotNull String currentTextPrefix) {
    int space = currentTextPrefix.lastIndexOf(' ');
    return currentTextPrefix.substring(space + 1);
  }

  public void apply(com.intellij.ui.EditorTextField field) {
  }

  public void apply(com.intellij.ui.EditorTextField field, String text) {
    field.setText(text);
  }
}
