/*
 * Completes a class name for static access. It first runs the shared class-reference insertion,
 * then makes sure "::" follows the caret, and then reopens completion so a member can be chosen
 * next. A single shared instance sits behind a private constructor.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.jetbrains.php.completion.PhpCompletionUtil;

import org.jetbrains.annotations.NotNull;

public class PhpClassStaticInsertHandler extends PhpReferenceInsertHandler {

    private static final PhpClassStaticInsertHandler INSTANCE = new PhpClassStaticInsertHandler();


    @Override
    public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement lookupElement) {
        super.handleInsert(context, lookupElement);
        if (context.getCompletionChar() == ':') {
            //Do not add ":" when we have "::" already.
            context.setAddCompletionChar(false);
        }
        // Accepting a name in front of an existing "::" leaves that text alone, so the separator
        // is never doubled.
        if (!PhpInsertHandlerUtil.isStringAtCaret(context.getEditor(), "::")) {
            PhpInsertHandlerUtil.insertStringAtCaret(context.getEditor(), "::");
        }
        PhpCompletionUtil.showCompletion(context);
    }

    private PhpClassStaticInsertHandler() {
    }

    public static PhpClassStaticInsertHandler getInstance() {
        return INSTANCE;
    }
}
