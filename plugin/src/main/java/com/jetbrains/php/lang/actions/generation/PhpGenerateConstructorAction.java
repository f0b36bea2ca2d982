/*
 * Adds an editor action to PHP files that inserts a __construct method into the class at the
 * caret. The action is offered only in PHP-language files whose caret sits in a class that is not
 * an interface. When invoked, it refuses if the class already declares its own __construct, and
 * shows an error hint unless the environment is headless. Otherwise it lets the user pick from the
 * collected fields, builds the constructor from the picked fields inside an explicit write action,
 * and moves the caret onto the result.
 */
package com.jetbrains.php.lang.actions.generation;

import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.codeInsight.actions.CodeInsightAction;
import com.intellij.codeInsight.generation.ClassMember;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.lang.LanguageCodeInsightActionHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.actions.PhpNamedElementNode;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpGenerateConstructorAction extends CodeInsightAction {

    private static final LanguageCodeInsightActionHandler HANDLER = new PhpGenerateConstructorHandler();

    protected boolean isValidForFile(@NotNull Project project,
                                     @NotNull Editor editor,
                                     @NotNull PsiFile file) {
        // The language check runs first, so the handler's class lookup at the caret only ever sees
        // PHP files.
        if (!file.getLanguage().is(PhpLanguage.INSTANCE)) {
            return false;
        }

        return HANDLER.isValidFor(editor, file);
    }

    @NotNull
    protected CodeInsightActionHandler getHandler() {
        return HANDLER;
    }

    private static class PhpGenerateConstructorHandler extends PhpGenerateFieldAccessorHandlerBase {
        @Override
        public boolean isValidFor(Editor editor, PsiFile file) {
            final PhpClass phpClass = PhpCodeEditUtil.findClassAtCaret(editor, file);
            return phpClass != null && !phpClass.isInterface();
        }

        @Override
        public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
            final PhpClass phpClass = PhpCodeEditUtil.findClassAtCaret(editor, file);
            // The PhpFile check guards the cast passed to collectFields below.
            if (phpClass == null || !(file instanceof PhpFile)) {
                return;
            }

            // Only the class's own methods are checked, so an inherited parent constructor does
            // not block generation.
            if (alreadyHasConstructor(phpClass)) {
                // In headless runs there is no editor UI for the hint, so the action simply
                // returns without changing anything.
                if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
                    HintManager.getInstance().showErrorHint(editor, getErrorMessage());
                }
                return;
            }

            final ClassMember[] fields = collectFields(editor, (PhpFile) file);
            final List<PsiElement> selectedFields = new ArrayList<PsiElement>();
            // With no collected fields the chooser is skipped and the constructor is built from an
            // empty element array.
            if (fields != null && fields.length > 0) {
                final ClassMember[] members = chooseMembers(fields, true, file.getProject());
                // the chooser was cancelled
                if (members == null) {
                    return;
                }
                for (ClassMember member : members) {
                    // Chosen members that are not PhpNamedElementNode instances contribute nothing
                    // and are dropped silently.
                    if (member instanceof PhpNamedElementNode) {
                        selectedFields.add(((PhpNamedElementNode) member).getPsiElement());
                    }
                }
            }

            // The chooser above is modal, so the write action is taken only for the PSI change.
            final PsiElement constructor = ApplicationManager.getApplication().runWriteAction((Computable<PsiElement>)() ->
                    PhpCodeUtil.createConstructor(phpClass, selectedFields.toArray(new PsiElement[selectedFields.size()])));
            // If createConstructor yields null, the caret stays where it was.
            if (constructor != null) {
                editor.getCaretModel().moveToOffset(constructor.getTextOffset());
            }
        }

        @Override
        protected void createAccessors(PsiElement psiElement) {
        }

        @Override
        protected boolean isSelectable(PhpClass phpClass, Field field) {
            // Accepts a field only if it is non-static and declared in this exact class; for
            // example, a static field or one inherited from a parent class is rejected.
            return !field.getModifier().isStatic() && field.getContainingClass() == phpClass;
        }

        @Override
        protected String getErrorMessage() {
            return "Constructor already exists.";
        }

        @Override
        public boolean startInWriteAction() {
            // Returning false keeps the platform from wrapping invoke in a write action; the PSI
            // change takes its own write action instead.
            return false;
        }

        private static boolean alreadyHasConstructor(PhpClass phpClass) {
            for (Method method : phpClass.getOwnMethods()) {
                // The match uses equals, so it is case-sensitive: a method spelled "__Construct"
                // would not count as an existing constructor.
                if ("__construct".equals(method.getName())) {
                    return true;
                }
            }
            return false;
        }
    }
}
