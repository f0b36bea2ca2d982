package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Completion of date format characters; here only its item helper, which the string-argument
 * providers share.
 */
public final class PhpDateRepresentationFormatCharactersCompletionProvider {
  private PhpDateRepresentationFormatCharactersCompletionProvider() {
  }

  /**
   * Adds the value with its description as gray tail text, padded so that the descriptions of
   * values up to rightPad - 1 characters long line up.
   */
  public static void addStringLookupItem(@NotNull CompletionResultSet result, @NotNull String value, @NotNull String description,
                                         double priority, int rightPad) {
    String padding = StringUtil.repeat(" ", Math.max(1, rightPad - value.length()));
    LookupElementBuilder item = LookupElementBuilder.create(value).withTailText(padding + description, true);
    result.addElement(PrioritizedLookupElement.withPriority(item, priority));
  }
}
