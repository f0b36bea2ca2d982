/*
 * Completion insert handler that adds a backslash after an inserted namespace name and reopens
 * completion so the next segment can be picked. It keeps no state and is shared through a single
 * instance from getInstance.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

public class  PhpNamespaceInsertHandler implements InsertHandler<LookupElement>{

  @Override
  public void handleInsert(InsertionContext context, LookupElement lookupElement) {
    final PsiElement at = context.getFile().findElementAt(context.getEditor().getCaretModel().getOffset());
    // When the caret is inside a namespace element, the handler returns at once and leaves the
    // inserted text unchanged.
    final PhpNamespace namespace = PsiTreeUtil.getParentOfType(at, PhpNamespace.class);
    if (namespace != null) {
      return;
    }

    // The backslash is inserted only when that text is not already at the caret, which avoids
    // doubling the separator. Completion is reopened only after an insertion.
    if (!PhpInsertHandlerUtil.isStringAtCaret(context.getEditor(), "\\")) {
      PhpInsertHandlerUtil.insertStringAtCaret(context.getEditor(), "\\");
      PhpCompletionUtil.showCompletion(context);
    }
  }

  private static final PhpNamespaceInsertHandler instance = new PhpNamespaceInsertHandler();

  public static PhpNamespaceInsertHandler getInstance() {
    return instance;
  }

  private PhpNamespaceInsertHandler() {}
}
