/*
 * Puts a dollar sign before a completed variable when the token at the start offset belongs to a
 * constant reference or a PHPDoc variable and does not already begin with $.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.psi.elements.ConstantReference;

public class PhpVariableInsertHandler implements InsertHandler<LookupElement> {
  public void handleInsert(final InsertionContext context, final LookupElement lookupElement) {
    final PsiElement element = context.getFile().findElementAt(context.getStartOffset());
    // With no token at the start offset, the document is left unchanged.
    if (element == null) return;
    final PsiElement parent = element.getParent();
    if (!(parent instanceof ConstantReference || parent instanceof PhpDocVariable) || element.getText().startsWith("$")) return;
    final Editor editor = context.getEditor();
    // The caret is taken to be at the token's end: it steps back by the token's length, inserts $,
    // moves forward past the token again, and a commit lets the PSI see the change.
    EditorModificationUtil.moveCaretRelatively(editor, -element.getTextLength());
    EditorModificationUtil.insertStringAtCaret(editor, "$");
    EditorModificationUtil.moveCaretRelatively(editor, element.getTextLength());
    PsiDocumentManager.getInstance(context.getProject()).commitDocument(editor.getDocument());
  }

  private final static PhpVariableInsertHandler instance = new PhpVariableInsertHandler();

  private PhpVariableInsertHandler() {
  }

  public static PhpVariableInsertHandler getInstance() {
    return instance;
  }
}
