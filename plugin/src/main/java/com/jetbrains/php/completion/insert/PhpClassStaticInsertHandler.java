/*
 * Singleton insert handler for a class name followed by static access. After the base reference
 * insertion, it makes sure "::" follows the caret and reopens completion so members can be picked.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Editor;
import com.jetbrains.php.completion.PhpCompletionUtil;

import org.jetbrains.annotations.NotNull;

public class PhpClassStaticInsertHandler extends PhpReferenceInsertHandler {

  private static final PhpClassStaticInsertHandler INSTANCE = new PhpClassStaticInsertHandler();

  @Override
  public void handleInsert(@NotNull final InsertionContext context, @NotNull final LookupElement item) {
    super.handleInsert(context, item);

    // A typed ':' is not added, because the handler inserts "::" itself and the extra character
    // would produce ":::".
    if (context.getCompletionChar() == ':') {
      context.setAddCompletionChar(false);
    }

    Editor editor = context.getEditor();
    // This skips the insertion when "::" already follows the caret, so it is not doubled.
    if (!PhpInsertHandlerUtil.isStringAtCaret(editor, "::")) {
      PhpInsertHandlerUtil.insertStringAtCaret(editor, "::");
    }

    // Completion is opened again right after "::" to offer the class members.
    PhpCompletionUtil.showCompletion(context);
  }

  public static PhpClassStaticInsertHandler getInstance() {
    return INSTANCE;
  }

  private PhpClassStaticInsertHandler() {
  }
}
