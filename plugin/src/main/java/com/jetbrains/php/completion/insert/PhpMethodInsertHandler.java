/*
 * Singleton function insert handler for methods. It calls possiblyInsertThis before the inherited
 * parenthesis handling.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;

import org.jetbrains.annotations.NotNull;

public class PhpMethodInsertHandler extends PhpFunctionInsertHandler {

  private static final PhpMethodInsertHandler INSTANCE = new PhpMethodInsertHandler();

  public static PhpMethodInsertHandler getInstance() {
    return INSTANCE;
  }

  protected PhpMethodInsertHandler() {
    super();
  }

  @Override
  public void handleInsert(@NotNull final InsertionContext context, @NotNull final LookupElement item) {
    // This runs first, so its changes are in place before the inherited parenthesis and caret
    // logic.
    possiblyInsertThis(context, item);

    super.handleInsert(context, item);
  }
}
