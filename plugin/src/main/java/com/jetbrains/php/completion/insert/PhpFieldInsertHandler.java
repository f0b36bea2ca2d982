package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;

import org.jetbrains.annotations.NotNull;

/**
 * Handles field and class constant completion: a bare member name inside a class gets its
 * "$this->" or "self::" qualifier.
 */
public class PhpFieldInsertHandler extends PhpReferenceInsertHandler {
  private static final PhpFieldInsertHandler INSTANCE = new PhpFieldInsertHandler();

  public static PhpFieldInsertHandler getInstance() {
    return INSTANCE;
  }

  protected PhpFieldInsertHandler() {
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
    possiblyInsertThis(context, item);
  }
}
