/*
 * Starts the PHP change-signature refactoring. It first finds the target Function from the caret
 * or from a single supplied element. invokeOnElement then runs refactorStatus; if that passes,
 * getSuperMethod may ask whether to work on the deepest super method instead. A yes answer
 * restarts the checks on that method, and a cancel aborts. Once the chosen function is itself the
 * target, it opens PhpChangeSignatureDialog. The element at the caret travels along as the
 * dialog's default-value context, falling back to the target element when no caret is known.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.changeSignature.ChangeSignatureHandler;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.usageView.UsageViewUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeSignatureHandler implements ChangeSignatureHandler {
    /**
     * Computed once when the class loads and used whenever the target is not a Function.
     */
    private static final String CAN_REFACTOR_ONLY_FUNCTIONS =
        PhpBundle.message("change.signature.error.wrong.caret.position");

    @Nullable
    @Override
    public PsiElement findTargetMember(PsiFile file, Editor editor) {
        final PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
        return element == null ? null : findTargetMember(element);
    }

    @Nullable
    @Override
    public PsiElement findTargetMember(PsiElement element) {
        // A caret anywhere inside a parameter list whose parent is a Function selects that
        // function.
        final PsiElement parameters = PhpPsiUtil.getParentByCondition(
            element,
            false,
            ParameterList.INSTANCEOF
        );

        if (parameters != null) {
            final PsiElement function = parameters.getParent();
            if (function instanceof Function) {
                return function;
            }
        }

        // Otherwise the caret token must be the function's name identifier, the "function" keyword
        // or one of its parentheses; any other token gives null.
        final PsiElement parent = element.getParent();
        if (parent instanceof Function &&
            (((Function) parent).getNameIdentifier() == element
                || PhpPsiUtil.isOfType(element, PhpTokenTypes.kwFUNCTION)
                || PhpPsiUtil.isOfType(element, PhpTokenTypes.chLPAREN)
                || PhpPsiUtil.isOfType(element, PhpTokenTypes.chRPAREN)))
        {
            return parent;
        }

        return null;
    }

    @Override
    public void invoke(
        @NotNull Project project,
        Editor editor,
        PsiFile file,
        DataContext dataContext)
    {
        editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);

        PsiElement element = findTargetMember(file, editor);
        if (element == null) {
            // When nothing usable sits at the caret, the element from the action's data context is
            // tried instead, and it may still be null.
            element = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
        }

        // This caret element later becomes the dialog's default-value context, separately from the
        // target found above.
        final PsiElement context = file.findElementAt(editor.getCaretModel().getOffset());

        invokeOnElement(project, editor, element, context);
    }

    @Override
    public void invoke(
        @NotNull Project project,
        @NotNull PsiElement[] elements,
        @Nullable DataContext dataContext)
    {
        // Anything other than exactly one element is ignored without a message.
        if (elements.length != 1) {
            return;
        }

        final Editor editor = dataContext == null
                ? null
                : CommonDataKeys.EDITOR.getData(dataContext);
        final PsiElement context = getContextElement(dataContext);

        // With no editor and file in the data context, the element itself serves as the context.
        invokeOnElement(project, editor, elements[0], context == null ? elements[0] : context);
    }

    @Override
    @Nullable
    public String getTargetNotFoundMessage() {
        return null;
    }

    @Nullable
    private static PsiElement getContextElement(@Nullable DataContext dataContext) {
        if (dataContext == null) {
            return null;
        }

        final Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
        if (editor == null) {
            return null;
        }

        final PsiFile file = CommonDataKeys.PSI_FILE.getData(dataContext);
        if (file == null) {
            return null;
        }

        return file.findElementAt(editor.getCaretModel().getOffset());
    }

    private static void invokeOnElement(
        Project project,
        Editor editor,
        PsiElement element,
        PsiElement context)
    {
        final String message = refactorStatus(project, element);
        // An empty or null status means the element can be refactored; any text is shown as an
        // error hint.
        if (StringUtil.isEmpty(message)) {
            // The cast holds because refactorStatus returns a message for every non-Function
            // element.
            final Function newFunction = getSuperMethod(
                (Function) element,
                REFACTORING_NAME,
                RefactoringBundle.message("to.refactor")
            );
            if (newFunction == null) {
                return;
            }

            // When the user picks a super method, the checks rerun on that method. The dialog
            // opens only once getSuperMethod returns the same function it was given.
            if (!newFunction.equals(element)) {
                invokeOnElement(project, editor, newFunction, context);
            }
            else {
                final PhpMethodDescriptor method = new PhpMethodDescriptor((Function) element);

                final PhpChangeSignatureDialog dialog =
                        new PhpChangeSignatureDialog(project, method, context);
                dialog.show();
            }
        }
        else {
            showErrorMessage(project, editor, message);
        }
    }

    @Nullable
    static String refactorStatus(Project project, PsiElement element) {
        if (!(element instanceof Function)) {
            return RefactoringBundle.getCannotRefactorMessage(CAN_REFACTOR_ONLY_FUNCTIONS);
        }

        if (!PsiManager.getInstance(project).isInProject(element)) {
            if (element.isPhysical()) {
                final String message = RefactoringBundle.message(
                    "error.out.of.project.element",
                    UsageViewUtil.getType(element)
                );
                return RefactoringBundle.getCannotRefactorMessage(message);
            }

            if (!element.isWritable()) {
                return RefactoringBundle.getCannotRefactorMessage(
                    PhpBundle.message("refactoring.common.file.read.only")
                );
            }
        }

        if (InjectedLanguageUtil.isInInjectedLanguagePrefixSuffix(element)) {
            final String message = RefactoringBundle.message(
                "error.in.injected.lang.prefix.suffix",
                UsageViewUtil.getType(element)
            );
            return RefactoringBundle.getCannotRefactorMessage(message);
        }

        return null;
    }

    private static void showErrorMessage(Project project, Editor editor, String message) {
        CommonRefactoringUtil.showErrorHint(
            project,
            editor,
            message,
            REFACTORING_NAME,
            null
        );
    }

    @Nullable
    protected static Function getSuperMethod(
        @Nullable Function function,
        String actionTitle,
        String questionText)
    {
        // Functions that are not methods, or methods without a containing class, are returned
        // unchanged, so no question is asked.
        final PhpClass clazz = function instanceof Method
                ? ((Method) function).getContainingClass()
                : null;

        if (clazz == null) {
            return function;
        }

        final Method method = (Method) function;
        // Constructors are flagged separately so the search can treat them differently from
        // ordinary methods.
        final Function deepestSuperMethod = PhpChangeSignatureUsageSearcher.findDeepestSuperMethod(
            method,
            method.getMethodType(false) == Method.MethodType.CONSTRUCTOR
        );

        if (deepestSuperMethod == null) {
            return function;
        }

        assert (deepestSuperMethod instanceof Method);

        final Method superMethod = (Method) deepestSuperMethod;
        final PhpClass baseClass = superMethod.getContainingClass();
        assert baseClass != null;

        final String functionText = PhpFunctionCodeGenerator.CALL.generate(method);

        final String message = PhpBundle.message(
            baseClass.isInterface()
                ? "change.signature.find.usages.of.base.interface"
                : "change.signature.find.usages.of.base.class",
            functionText,
            getFormattedClass(clazz),
            getFormattedClass(baseClass),
            questionText
        );

        // In unit-test mode the dialog is skipped and YES is assumed, so tests always move to the
        // super method.
        final int choice = ApplicationManagerEx.getApplicationEx().isUnitTestMode()
                ? Messages.YES
                : Messages.showYesNoCancelDialog(
                    function.getProject(),
                    message,
                    actionTitle,
                    Messages.getQuestionIcon()
                );

        // YES picks the deepest super method, NO keeps the original, and cancel or close returns
        // null, which makes invokeOnElement stop.
        switch (choice) {
            case Messages.YES: return deepestSuperMethod;
            case Messages.NO: return function;
            default: return null;
        }
    }

    private static String getFormattedClass(PhpClass clazz) {
        final String namespaceName = clazz.getNamespaceName();
        // A namespace name equal to "\" is left out, so class Foo gives "Foo"; any other namespace
        // name N gives "Foo (N)".
        return clazz.getName() + ("\\".equals(namespaceName) ? "" : " (" + namespaceName + ")");
    }
}
