/*
 * Completes a function reference as a first-class callable: after the parent handler runs, it
 * appends "(...)" unless "(" already follows the caret, with a space before it when the
 * method-call spacing setting is on. Lookup items that are not PhpLookupElement are left alone
 * entirely.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Editor;
import com.jetbrains.php.completion.PhpLookupElement;
import com.jetbrains.php.lang.PhpLanguage;

import org.jetbrains.annotations.NotNull;

public class PhpFirstClassCallableInsertHandler extends PhpReferenceInsertHandler {
  private static final PhpFirstClassCallableInsertHandler INSTANCE = new PhpFirstClassCallableInsertHandler();

  public static PhpFirstClassCallableInsertHandler getInstance() {
    return INSTANCE;
  }

  protected PhpFirstClassCallableInsertHandler() {
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement lookupElement) {

    if (!(lookupElement instanceof PhpLookupElement)) {
      return;
    }

    /* do not lose ( character */
    if (context.getCompletionChar() == '(') {
      // The typed "(" is dropped so that it does not come before the inserted "(...)".
      context.setAddCompletionChar(false);
    }

    super.handleInsert(context, lookupElement);

    Editor editor = context.getEditor();

    // add parens if needed
    if (!PhpInsertHandlerUtil.isStringAtCaret(editor, "(")) {
      boolean spaceBeforeParentheses = CodeStyle.getLanguageSettings(
          context.getFile(),
          PhpLanguage.INSTANCE).SPACE_BEFORE_METHOD_CALL_PARENTHESES;
      final String parens = spaceBeforeParentheses ? " (...)" : "(...)";
      PhpInsertHandlerUtil.insertStringAtCaret(editor, parens);
    }
  }
}
