/*
 * Completes an overriding method signature after a lookup item holding a Method is chosen. It
 * finds the target class, which is the class at the caret or the class right after an enclosing
 * doc comment. It builds the overriding text for that class and inserts it from the opening
 * parenthesis on, so the typed name is kept. It then reformats the inserted range and imports
 * class references from the overridden method's parameters and return type into the use-statement
 * scope of the new method.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.actions.generation.PhpDocCreationOption;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpOverriddenMethodInsertHandler implements InsertHandler<LookupElement> {
    private static final PhpOverriddenMethodInsertHandler INSTANCE = new PhpOverriddenMethodInsertHandler();

    protected PhpOverriddenMethodInsertHandler() { }

    public static PhpOverriddenMethodInsertHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement lookupElement) {
        // Only a still-valid Method is handled; any other lookup object leaves the document
        // untouched.
        Object namedElement = lookupElement.getObject();
        if (!(namedElement instanceof Method) || !((PsiElement)namedElement).isValid())
            return;

        final Method method = (Method)namedElement;
        final PsiFile file = context.getFile();
        Editor editor = context.getEditor();
        int offset = editor.getCaretModel().getOffset();
        PsiElement position = file.findElementAt(offset);
        // The doc-comment search walks up from the caret and stops at a GroupStatement, so a doc
        // comment is found only when the caret is inside one outside any body.
        PhpDocComment phpDoc = (PhpDocComment)PhpPsiUtil.getParentByCondition(position, true, PhpDocComment.INSTANCEOF,
                GroupStatement.INSTANCEOF);

        final PhpClass targetClass = getTargetClass(file, editor, phpDoc);
        if (targetClass == null)
            return;

        // If the caret is in a method that already has a body, nothing is inserted, so an existing
        // implementation is never overwritten.
        final PsiElement currentMethod = PhpPsiUtil.getParentByCondition(position, true, Method.INSTANCEOF,
                GroupStatement.INSTANCEOF);
        final PsiElement groupStatement = PhpPsiUtil.getChildByCondition(currentMethod, GroupStatement.INSTANCEOF);
        if (groupStatement != null)
            return;

        // A typed '(' is dropped because the inserted text already begins with one.
        if (context.getCompletionChar() == '(')
            context.setAddCompletionChar(false);

        String template = PhpCodeUtil.createOverridingMethodText(targetClass, method, PhpDocCreationOption.NONE);
        // For a template such as "public function foo($a) {...}", startIndex points at "(" and the
        // text starts with "($a)"; without a parenthesis there is nothing to insert.
        int startIndex = template.indexOf("(");
        if (startIndex < 0)
            return;

        final String text;

        // Inside a doc comment only the trimmed signature up to "{" is used. An interface gets
        // that signature plus ";". Any other class gets the rest of the template, body included.
        if (phpDoc != null)
            text = template.substring(startIndex, template.indexOf("{")).trim();
        else
            text = targetClass.isInterface()
                    ? template.substring(startIndex, template.indexOf("{")).trim() +
                    ";"
                    : template.substring(startIndex, template.length());

        // The range marker is greedy to the right, so it grows with the inserted text and the
        // reformat call covers exactly that text plus one following character.
        RangeMarker rangeMarker = editor.getDocument().createRangeMarker(offset, offset);
        rangeMarker.setGreedyToRight(true);

        PhpInsertHandlerUtil.insertStringAtCaret(editor, text);

        Project project = context.getProject();

        CodeStyleManager.getInstance(project).reformatText(file, rangeMarker.getStartOffset(), rangeMarker.getEndOffset() + 1);

        final PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(targetClass);
        if (scopeHolder != null) {
            // The original offset now lies inside the inserted text. If no Method is an ancestor
            // there, the previous sibling is tried before giving up on imports.
            PsiElement newPosition = file.findElementAt(offset);
            Method newMethod = (Method)PhpPsiUtil.getParentByCondition(newPosition, true, Method.INSTANCEOF, PhpClass.INSTANCEOF);
            if (newMethod == null && newPosition != null) {
                newMethod = (Method)PhpPsiUtil.getParentByCondition(newPosition.getPrevSibling(), false, Method.INSTANCEOF,
                        PhpClass.INSTANCEOF);
            }

            if (newMethod != null) {
                // Class names used by the overridden method's parameters and return type are
                // collected and then imported into scopeHolder for the new method.
                PhpClassReferenceResolver resolver = new PhpClassReferenceResolver();
                for (Parameter parameter : method.getParameters()) {
                    resolver.processElement(parameter, false);
                }
                PsiElement returnType = method.getReturnType();
                if (returnType != null)
                    resolver.processElement(returnType);
                resolver.importReferences(scopeHolder, newMethod);
            }
        }
    }

    @Nullable
    private static PhpClass getTargetClass(@NotNull PsiFile file, @NotNull Editor editor, @Nullable PhpDocComment phpDoc) {
        // The class at the caret wins; the doc comment's next sibling is used only when the caret
        // is in no class, e.g. a doc comment written just above a class.
        PhpClass targetClass = PhpCodeEditUtil.findClassAtCaret(editor, file);

        if (targetClass == null && phpDoc != null) {
            PhpPsiElement sibling = phpDoc.getNextPsiSibling();
            if (sibling instanceof PhpClass)
                targetClass = ((PhpClass)sibling);
        }
        return targetClass;
    }
}
