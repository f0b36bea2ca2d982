/*
 * Completes a namespace name. If the lookup object is a string, its parent qualifier is put in
 * front of the completed name. Then, unless the caret lies inside a PhpNamespace element, a
 * backslash is added after the caret and completion reopens so the next segment can be picked.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

public class PhpNamespaceInsertHandler implements InsertHandler<LookupElement> {

    private static final PhpNamespaceInsertHandler instance = new PhpNamespaceInsertHandler();

    public static PhpNamespaceInsertHandler getInstance() {
        return instance;
    }

    @Override
    public void handleInsert(InsertionContext insertionContext, LookupElement lookupElement) {
        Object object = lookupElement.getObject();
        if (object instanceof String) {
            // The helper inserts the parent qualified name and a backslash at the context's start
            // offset, and adds nothing when that parent name is empty.
            PhpInsertHandlerUtil.insertQualifier(insertionContext, (String) object);
        }

        // There may be no element at the caret offset, in which case the namespace check is
        // skipped.
        PsiElement element = insertionContext.getFile().findElementAt(insertionContext.getEditor().getCaretModel().getOffset());
        if (element != null) {
            // Inside a PhpNamespace element no separator is added and completion is not reopened.
            if(PhpPsiUtil.getParentByCondition(element, false, PhpNamespace.INSTANCEOF) != null) {
                return;
            }
        }
        // Completion reopens only when a backslash was actually inserted, and never when one
        // already follows the caret.
        if (!PhpInsertHandlerUtil.isStringAtCaret(insertionContext.getEditor(), "\\")) {
            PhpInsertHandlerUtil.insertStringAtCaret(insertionContext.getEditor(), "\\");
            PhpCompletionUtil.showCompletion(insertionContext);
        }
    }

    private PhpNamespaceInsertHandler() {
    }
}
