/*
 * Static helpers that completion insert handlers use to check and insert text at the caret. The
 * caret check reads the raw document text, while both caret insertion helpers commit the document
 * afterwards so that later PSI lookups see the new text. The private constructor keeps the class
 * from being instantiated.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.psi.PsiDocumentManager;
import com.jetbrains.php.lang.PhpLangUtil;

import org.jetbrains.annotations.NotNull;

public class PhpInsertHandlerUtil {

  private PhpInsertHandlerUtil() {
    // avoid instances
  }

  /**
   * Checks if the string begins at runtime caret position.
   */
  public static boolean isStringAtCaret(@NotNull Editor editor, @NotNull String string) {
    int offset = editor.getCaretModel().getOffset();
    String charsSequence = editor.getDocument().getText();

    // If the text after the caret is shorter than the string, this returns false instead of
    // letting substring throw. For example, a 10-character document with the caret at 9 and the
    // string "::" needs 11 characters, so the result is false.
    if (charsSequence.length() < offset + string.length()) {
      return false;
    }

    return charsSequence.substring(offset, offset + string.length()).equals(string);
  }

  /**
   * Insert string into editor at runtime caret position and commit document.
   */
  public static void insertStringAtCaret(@NotNull Editor editor, String string) {
    EditorModificationUtil.insertStringAtCaret(editor, string);
    // The commit brings the PSI in line with the edited document before callers inspect the file
    // again.
    PsiDocumentManager.getInstance(editor.getProject()).commitDocument(editor.getDocument());
  }

  /**
   * Inserts string into editor at runtime caret position and commits document.
   */
  public static void insertStringAtCaret(@NotNull InsertionContext context, @NotNull String string) {
    final Editor editor = context.getEditor();
    EditorModificationUtil.insertStringAtCaret(editor, string);
    PsiDocumentManager.getInstance(context.getProject()).commitDocument(editor.getDocument());
  }

  /**
   * Inserts the parent qualified name of fqn, followed by a backslash, at the start offset of the
   * completed item. Nothing is inserted when that parent name is empty. Unlike the caret helpers,
   * this method does not commit the document.
   */
  public static void insertQualifier(@NotNull InsertionContext context, @NotNull String fqn) {
    String qualifier = PhpLangUtil.getParentQualifiedName(fqn);
    if (!qualifier.isEmpty()) {
      StringBuilder textToInsertBuilder = new StringBuilder();
      textToInsertBuilder.append(qualifier);
      textToInsertBuilder.append("\\");
      Document document = context.getDocument();
      document.insertString(context.getStartOffset(), textToInsertBuilder);
    }
  }
}
