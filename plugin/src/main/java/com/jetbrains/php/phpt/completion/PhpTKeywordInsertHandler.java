/*
 * Inserts a chosen PHPT section header followed by a line break, then puts the caret at the start
 * of the new line so the section body can be typed at once.
 */
package com.jetbrains.php.phpt.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;

import org.jetbrains.annotations.NotNull;

public final class PhpTKeywordInsertHandler implements InsertHandler<LookupElement> {
  /**
   * The handler keeps no state, so one shared instance serves every lookup element.
   */
  public static final PhpTKeywordInsertHandler INSTANCE = new PhpTKeywordInsertHandler();

  private PhpTKeywordInsertHandler() {
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull final LookupElement item) {
    // This overwrites the range from the start offset to the tail offset with the header plus
    // "\n", which drops any leftover identifier text after the caret.
    context.getDocument().replaceString(context.getStartOffset(), context.getTailOffset(), item.getLookupString() + "\n");
    // For "--FILE--" (8 characters) the caret goes to start + 9, just past the line break.
    context.getEditor().getCaretModel().moveToOffset(context.getStartOffset() + item.getLookupString().length() + 1);
  }
}
