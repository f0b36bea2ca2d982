/*
 * Adds one fixed character after a completion item is inserted. It does nothing when the user
 * ended completion by typing that same character. Unless created with insertUnconditionally, it
 * also checks the character right after the caret, and if that character is already the symbol the
 * caret steps over it instead. The four shared constants cover the usual PHP follow-up characters,
 * and toString names them for display.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class PhpSymbolInsertHandler implements InsertHandler<LookupElement> {

  public static final PhpSymbolInsertHandler SPACE            = new PhpSymbolInsertHandler(' ');
  public static final PhpSymbolInsertHandler COLON            = new PhpSymbolInsertHandler(':');
  public static final PhpSymbolInsertHandler SEMICOLON        = new PhpSymbolInsertHandler(';');
  public static final PhpSymbolInsertHandler ASSIGN           = new PhpSymbolInsertHandler('=');

  private final char    symbol;
  /**
   * When true, the symbol is always inserted, even if the same character already follows the
   * caret.
   */
  private final boolean insertUnconditionally;

  public PhpSymbolInsertHandler(final char symbol) {
    this(symbol, /* insertUnconditionally */ false);
  }

  public PhpSymbolInsertHandler(final char symbol, final boolean insertUnconditionally) {
    this.symbol = symbol;
    this.insertUnconditionally = insertUnconditionally;
  }

  @Override
  public void handleInsert(InsertionContext context, LookupElement item) {
    // If the user typed the symbol to finish completion, the handler adds nothing, so that
    // character does not end up doubled.
    if (context.getCompletionChar() == symbol) return;
    final Editor editor = context.getEditor();
    final Project project = editor.getProject();
    // With no project behind the editor, the handler leaves the document and caret untouched.
    if (project == null) return;
    final boolean skipInsertion = !insertUnconditionally && isSymbolAtPlace(editor);
    if (skipInsertion) {
      final CaretModel caretModel = editor.getCaretModel();
      // Steps over the existing symbol rather than adding a second one: caret at 10 before ';'
      // moves to 11.
      caretModel.moveToOffset(caretModel.getOffset() + 1);
      return;
    }

    PhpInsertHandlerUtil.insertStringAtCaret(editor, String.valueOf(symbol));
  }

  private boolean isSymbolAtPlace(@NotNull Editor editor) {
    final int startOffset = editor.getCaretModel().getOffset();
    final Document document = editor.getDocument();
    // The length check guards charAt when the caret sits at the very end of the text (offset
    // equals length), which yields false.
    return document.getTextLength() > startOffset &&
           document.getCharsSequence().charAt(startOffset) == symbol;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append(getClass().getSimpleName()).append(": ");
    if (symbol == ' ') {
      builder.append("SPACE");
    }
    else if (symbol == ':') {
      builder.append("COLON");
    }
    else if (symbol == ';') {
      builder.append("SEMICOLON");
    }
    else if (symbol == '=') {
      builder.append("ASSIGN");
    }
    else {
      // Any other character is shown as itself, for example "PhpSymbolInsertHandler: ,".
      builder.append(String.valueOf(symbol));
    }
    return builder.toString();
  }
}
