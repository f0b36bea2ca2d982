// Stand-in for the IDE platform's TextFieldCompletionProvider: completion inside a one-line text field; here the
// field only gets its text, no completion popup.
package com.intellij.util;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.ui.EditorTextField;

public abstract class TextFieldCompletionProvider {
  protected TextFieldCompletionProvider() {
  }

  /** Adds the variants for the text before the caret; prefix is what the variants must match. */
  protected abstract void addCompletionVariants(String text, int offset, String prefix, CompletionResultSet result);

  /** The part of the text before the caret that variants are matched against: the last word. */
  protected String getPrefix(String currentTextPrefix) {
    int i = currentTextPrefix.length();
    while (i > 0 && Character.isJavaIdentifierPart(currentTextPrefix.charAt(i - 1))) i--;
    return currentTextPrefix.substring(i);
  }

  public void apply(EditorTextField field) {
  }

  public void apply(EditorTextField field, String text) {
    field.setText(text);
  }
}
