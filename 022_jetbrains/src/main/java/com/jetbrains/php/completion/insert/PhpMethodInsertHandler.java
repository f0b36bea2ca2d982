/*
 * Completes a method name and, unless the name follows -> or :: or sits in a method declaration,
 * puts "$this->" in front of it before the inherited function insert logic runs. The caret is
 * taken to be at the end of the inserted lookup string, so the name's start is found by stepping
 * back by its length.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.Method;

import org.jetbrains.annotations.NotNull;

public class PhpMethodInsertHandler extends PhpFunctionInsertHandler {
  private final static PhpMethodInsertHandler INSTANCE = new PhpMethodInsertHandler();

  public static PhpMethodInsertHandler getInstance() {
    return INSTANCE;
  }

  protected PhpMethodInsertHandler() {
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement lookupElement) {
    possiblyInsertThis(context, lookupElement);
    super.handleInsert(context, lookupElement);
  }

  private void possiblyInsertThis(@NotNull InsertionContext context, @NotNull LookupElement lookupElement) {
    final Editor editor = context.getEditor();
    final int length = lookupElement.getLookupString().length();
    // Example: with the caret at 20 after inserting "foo", the name starts at 17.
    final int startOffset = editor.getCaretModel().getOffset() - length;

    final PsiElement parent = context.getFile().findElementAt(startOffset).getParent();
    final String fileText = editor.getDocument().getText();
    // The two characters before the name are read only when both exist and the start lies inside
    // the text; otherwise the empty string lets the prefix be added.
    final String before = startOffset >= 2 && fileText.length() > startOffset ? fileText.substring(startOffset - 2, startOffset) : "";
    if (!"->".equals(before) && !"::".equals(before) && !(parent instanceof Method)) {
      // The caret goes back to the name's start, the prefix is typed there, and the caret then
      // moves forward past the name again.
      editor.getCaretModel().moveCaretRelatively(-length, 0, false, false, true);
      PhpInsertHandlerUtil.insertStringAtCaret(editor, "$this->");
      editor.getCaretModel().moveCaretRelatively(length, 0, false, false, true);
    }
  }
}
