/*
 * Closes a PHP cast after a cast type is completed. If ")" already follows the caret, the caret
 * steps over it. Otherwise a ")" is inserted. Either way the result is a single closing
 * parenthesis, for example "(int" becoming "(int)".
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Editor;

public class PhpCastTypeInsertHandler
  implements InsertHandler<LookupElement> {
  private static final PhpCastTypeInsertHandler INSTANCE = new PhpCastTypeInsertHandler();

  protected PhpCastTypeInsertHandler() {
  }

  public static PhpCastTypeInsertHandler getInstance() {
    return INSTANCE;
  }

  @Override
  public void handleInsert(InsertionContext context, LookupElement item) {
    final Editor editor = context.getEditor();

    // Checking first avoids a doubled "))" when the closing parenthesis was already typed or
    // auto-inserted.
    if (!PhpInsertHandlerUtil.isStringAtCaret(editor, ")")) {
      PhpInsertHandlerUtil.insertStringAtCaret(editor, ")");
    }
    else {
      // Moves the caret one column right, past the existing ")", without selecting text.
      editor.getCaretModel().moveCaretRelatively(1, 0, false, false, true);
    }
  }

  public String toString() {
    return getClass().getSimpleName();
  }
}
