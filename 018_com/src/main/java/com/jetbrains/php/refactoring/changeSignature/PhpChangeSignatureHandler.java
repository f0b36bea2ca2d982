/*
 * Implements the PHP change-signature action. It finds the target function from the caret or from
 * a given element, checks that it can be refactored, and optionally moves to the deepest super
 * method after asking the user. It then opens PhpChangeSignatureDialog on a PhpMethodDescriptor.
 * Both invoke entry points lead into invokeOnElement, which calls itself again when the user picks
 * the base method, so the status check also runs on that method. Failures are shown as an editor
 * error hint, not thrown.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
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
     * Message used by refactorStatus when the target is not a function.
     */
    private static final String CAN_REFACTOR_ONLY_FUNCTIONS = PhpBundle.message("change.signature.error.wrong.caret.position");

    @Nullable
    public PsiElement findTargetMember(PsiFile file, Editor editor) {
        PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());

        return findTargetMember(element);
    }

    /**
     * Resolves a function from a caret element. First any enclosing parameter list whose parent is
     * a function is used; otherwise the element must be the function's name identifier, its
     * function keyword, or one of its parentheses. Anything else, including null, yields null.
     */
    @Nullable
    public PsiElement findTargetMember(PsiElement element) {
        // when caret is placed in the parameters block
        PsiElement parentFunction = PhpPsiUtil.getParentByCondition(element, false, ParameterList.INSTANCEOF);
        if (parentFunction != null) {
            parentFunction = parentFunction.getParent();

            if (parentFunction instanceof Function) {
                return parentFunction;
            }
        }

        // The null check comes after the parameter-list search, which receives the element as it
        // is.
        if (element == null) {
            return null;
        }

        PsiElement parent = element.getParent();

        if (parent instanceof Function &&
            (((Function)parent).getNameIdentifier() == element ||
             PhpPsiUtil.isOfType(element, PhpTokenTypes.kwFUNCTION) ||
             PhpPsiUtil.isOfType(element, PhpTokenTypes.chLPAREN) ||
             PhpPsiUtil.isOfType(element, PhpTokenTypes.chRPAREN)))
        {
            return parent;
        }

        return null;
    }

    public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
        editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);

        PsiElement element = findTargetMember(file, editor);

        // When the caret is not on a function, the element from the data context is used; it may
        // still be null or a non-function, and refactorStatus then rejects it.
        if (element == null) {
            element = LangDataKeys.PSI_ELEMENT.getData(dataContext);
        }

        // The caret element is passed on separately as context for the dialog, even when the
        // target came from the data context.
        PsiElement context = file.findElementAt(editor.getCaretModel().getOffset());

        invokeOnElement(project, editor, element, context);
    }

    public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, @Nullable DataContext dataContext) {
        // Only a single selected element is handled; any other selection does nothing.
        if (elements.length != 1) {
            return;
        }

        Editor editor = dataContext != null ? PlatformDataKeys.EDITOR.getData(dataContext) : null;
        PsiElement context = dataContext != null ? getContextElement(dataContext) : null;

        // Without an editor caret, the element itself serves as the context.
        invokeOnElement(project, editor, elements[0], context == null ? elements[0] : context);
    }

    @Nullable
    public String getTargetNotFoundMessage() {
        return null;
    }

    @Nullable
    private static PsiElement getContextElement(DataContext dataContext) {
        Editor editor = PlatformDataKeys.EDITOR.getData(dataContext);

        if (editor == null) {
            return null;
        }

        PsiFile file = LangDataKeys.PSI_FILE.getData(dataContext);

        if (file == null) {
            return null;
        }

        return file.findElementAt(editor.getCaretModel().getOffset());
    }

    /**
     * An empty or null status means the element is a Function, so the cast below holds. The
     * recursion ends once getSuperMethod returns the same function, or null on cancel.
     */
    private static void invokeOnElement(Project project, Editor editor, PsiElement element, PsiElement context) {
        String message = refactorStatus(project, element);

        if (StringUtil.isEmpty(message)) {
            Function newFunction = getSuperMethod((Function) element, REFACTORING_NAME, RefactoringBundle.message("to.refactor"));

            if (newFunction == null) {
                return;
            }

            if (!newFunction.equals(element)) {
                invokeOnElement(project, editor, newFunction, context);
            }
            else {
                PhpMethodDescriptor method = new PhpMethodDescriptor((Function) element);
                PhpChangeSignatureDialog dialog = new PhpChangeSignatureDialog(project, method, context);
                dialog.show();
            }
        }
        else {
            CommonRefactoringUtil.showErrorHint(project, editor, message, REFACTORING_NAME, null);
        }
    }

    @Nullable
    static String refactorStatus(Project project, PsiElement element) {
        if (!(element instanceof Function)) {
            return RefactoringBundle.getCannotRefactorMessage(CAN_REFACTOR_ONLY_FUNCTIONS);
        }

        if (!PsiManager.getInstance(project).isInProject(element)) {
            if (element.isPhysical()) {
                String message = RefactoringBundle.message("error.out.of.project.element", UsageViewUtil.getType(element));
                return RefactoringBundle.getCannotRefactorMessage(message);
            }
            else if (!element.isWritable()) {
                return RefactoringBundle.getCannotRefactorMessage(PhpBundle.message("refactoring.common.file.read.only"));
            }
        }

        if (InjectedLanguageUtil.isInInjectedLanguagePrefixSuffix(element)) {
            String message = RefactoringBundle.message("error.in.injected.lang.prefix.suffix", UsageViewUtil.getType(element));
            return RefactoringBundle.getCannotRefactorMessage(message);
        }

        return null;
    }

    private static void showErrorMessage(Editor editor, PsiElement element, String message) {
        CommonRefactoringUtil.showErrorHint(element.getProject(), editor, message, REFACTORING_NAME, null);
    }


    @Nullable
    protected static Function getSuperMethod(@Nullable Function function, String actionTitle, String questionText) {
        PhpClass clazz = function instanceof Method ? ((Method) function).getContainingClass() : null;

        if (clazz == null) {
            return function;
        }

        Method method = (Method) function;
        boolean allowPackagePrivate = method.getMethodType(true) == Method.MethodType.CONSTRUCTOR;
        Function baseMethod = PhpChangeSignatureUsageSearcher.findDeepestSuperMethod(method, allowPackagePrivate);

        if (baseMethod == null) {
            return function;
        }

        assert baseMethod instanceof Method;
        Method baseMethodMethod = (Method) baseMethod;

        PhpClass baseClass = baseMethodMethod.getContainingClass();
        assert baseClass != null;

        String functionText = PhpFunctionCodeGenerator.CALL.generate(method);
        String message = PhpBundle.message(baseClass.isInterface() ? "change.signature.find.usages.of.base.interface"
                                                                   : "change.signature.find.usages.of.base.class",
                                           functionText,
                                           getFormattedClass(clazz),
                                           getFormattedClass(baseClass),
                                           questionText);

        int choice;

        if (ApplicationManagerEx.getApplicationEx().isUnitTestMode()) {
            choice = 0;
        }
        else {
            choice = Messages.showYesNoCancelDialog(function.getProject(), message, actionTitle, Messages.getQuestionIcon());
        }

        switch (choice) {
            case 0:
                return baseMethod;
            case 1:
                return function;
            default:
                return null;
        }
    }

    private static String getFormattedClass(PhpClass clazz) {
        String namespaceName = clazz.getNamespaceName();

        // The namespace name shown as a single backslash is left out; otherwise a class Foo with
        // namespace name N is formatted as "Foo (N)".
        return clazz.getName() + ("\\".equals(namespaceName) ? "" : " (" + namespaceName + ')');
    }

}
