/*
 * Completes a namespace name. If the lookup object is a string, its qualifier is inserted first.
 * Then, unless the position is inside a use statement or is the name of a namespace declaration, a
 * backslash is appended at the caret and completion opens again so the user can go on into the
 * namespace.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpUse;

public class PhpNamespaceInsertHandler implements InsertHandler<LookupElement> {
  public void handleInsert(final InsertionContext context, final LookupElement lookupElement) {
    final Object fqn = lookupElement.getObject();
    if (fqn instanceof String) {
      PhpInsertHandlerUtil.insertQualifier(context, (String)fqn);
    }
    // don't add backslash in use statements and at namespace declarations
    final PsiElement element = context.getFile().findElementAt(context.getStartOffset());
    if (element != null) {
      if (PhpPsiUtil.getParentByCondition(element, false, PhpUse.INSTANCEOF) != null) {
        return;
      }
      final PhpNamespace namespace = (PhpNamespace)PhpPsiUtil.getParentByCondition(element, false, PhpNamespace.INSTANCEOF);
      // Only the declaration's name identifier counts; other places inside a namespace still get
      // the backslash.
      if (namespace != null && namespace.getNameIdentifier() == element) {
        return;
      }
    }
    // A backslash already at the caret is not doubled, and completion is not reopened in that
    // case.
    if (!PhpInsertHandlerUtil.isStringAtCaret(context.getEditor(), "\\")) {
      PhpInsertHandlerUtil.insertStringAtCaret(context.getEditor(), "\\");
      PhpCompletionUtil.showCompletion(context);
    }
  }

  private final static PhpNamespaceInsertHandler instance = new PhpNamespaceInsertHandler();

  private PhpNamespaceInsertHandler() {
  }

  public static PhpNamespaceInsertHandler getInstance() {
    return instance;
  }
}
