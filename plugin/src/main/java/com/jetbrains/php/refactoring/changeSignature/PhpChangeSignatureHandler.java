/*
 * Lets the user start change-signature on a PHP function or method, from the caret or from a given
 * element, and opens the dialog for it. A target is found by climbing from the caret to an
 * enclosing parameter list, or from the function keyword, name or parentheses. refactorStatus then
 * checks the target and returns an error message, or null when the refactoring may go ahead. For a
 * method that overrides or implements a method in a base type, getSuperMethod asks whether to
 * change that base method instead. The chosen function is wrapped in a PhpMethodDescriptor and
 * shown in PhpChangeSignatureDialog, together with the caret element as context.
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
  private static final String CAN_REFACTOR_ONLY_FUNCTIONS = PhpBundle.message("change.signature.error.wrong.caret.position");

  @Override
  public PsiElement findTargetMember(PsiFile file, Editor editor) {
    PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
    return element == null ? null : findTargetMember(element);
  }

  @Override
  public PsiElement findTargetMember(PsiElement element) {
    // A caret anywhere inside a parameter list selects the function that owns the list; a list
    // whose parent is not a Function falls through to the checks below.
    PsiElement parameterList = PhpPsiUtil.getParentByCondition(element, false, ParameterList.INSTANCEOF);
    if (parameterList != null) {
      final PsiElement function = parameterList.getParent();
      if (function instanceof Function) return function;
    }

    final PsiElement parent = element.getParent();
    // Outside the parameter list, only the function's own name, its function keyword or its
    // parentheses pick it. A caret inside the body yields null here.
    if (parent instanceof Function &&
        (((Function)parent).getNameIdentifier() == element ||
         PhpPsiUtil.isOfType(element, PhpTokenTypes.kwFUNCTION) ||
         PhpPsiUtil.isOfType(element, PhpTokenTypes.chLPAREN) ||
         PhpPsiUtil.isOfType(element, PhpTokenTypes.chRPAREN))) {
      return parent;
    }
    return null;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
    PsiElement element = findTargetMember(file, editor);
    if (element == null) {
      // When nothing at the caret qualifies, the element supplied by the action context is tried;
      // it may still be null, and refactorStatus then rejects it.
      element = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
    }
    PsiElement context = file.findElementAt(editor.getCaretModel().getOffset());
    invokeOnElement(project, editor, element, context);
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, @Nullable DataContext dataContext) {
    // Only a single selected element is handled; any other count returns silently.
    if(elements.length != 1) {
      return;
    }
    Editor editor = dataContext != null ? CommonDataKeys.EDITOR.getData(dataContext) : null;
    PsiElement context = dataContext != null ? getContextElement(dataContext) : null;
    // Without an editor caret, the element itself serves as the context passed to the dialog.
    invokeOnElement(project, editor, elements[0], context == null ? elements[0] : context);
  }

  @Override
  public String getTargetNotFoundMessage() {
    return null;
  }

  @Nullable
  private static PsiElement getContextElement(DataContext dataContext) {
    Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    if (editor == null) {
      return null;
    }
    PsiFile psiFile = CommonDataKeys.PSI_FILE.getData(dataContext);
    if (psiFile == null) {
      return null;
    }
    return psiFile.findElementAt(editor.getCaretModel().getOffset());
  }

  private static void invokeOnElement(final Project project, final Editor editor, PsiElement element, PsiElement context) {
    final String message = refactorStatus(project, element);
    if (StringUtil.isEmpty(message)) {
      // The cast holds because refactorStatus returns a message for anything that is not a
      // Function.
      final Function function = getSuperMethod((Function)element,  REFACTORING_NAME, RefactoringBundle.message("to.refactor"));
      // Null means the user cancelled the question about the base method.
      if (function ==  null) return;
      if (!function.equals(element)) {
        // The method returned for a base type goes through the same checks again before its dialog
        // opens.
        invokeOnElement(project, editor, function, context);
      }
      else {
        PhpMethodDescriptor descriptor = new PhpMethodDescriptor((Function) element);
        final PhpChangeSignatureDialog dialog = new PhpChangeSignatureDialog(project, descriptor, context);
        dialog.show();
      }
    }
    else {
      showErrorMessage(project, editor, message);
    }
  }

  @Nullable
  public static String refactorStatus(final Project project, PsiElement element) {
    if (!(element instanceof Function)) {
      return RefactoringBundle.getCannotRefactorMessage(CAN_REFACTOR_ONLY_FUNCTIONS);
    }

    // Elements outside the project are refused if they are physical. A non-physical one is refused
    // only when it is not writable.
    if (!PsiManager.getInstance(project).isInProject(element)) {
      if (element.isPhysical()) {
        final String message = RefactoringBundle.message("error.out.of.project.element", UsageViewUtil.getType(element));
        return RefactoringBundle.getCannotRefactorMessage(message);
      }
      else {
        if (!element.isWritable()) {
          return RefactoringBundle.getCannotRefactorMessage(PhpBundle.message("refactoring.common.file.read.only"));
        }
      }
    }

    if (InjectedLanguageUtil.isInInjectedLanguagePrefixSuffix(element)) {
      final String message = RefactoringBundle.message("error.in.injected.lang.prefix.suffix", UsageViewUtil.getType(element));
      return RefactoringBundle.getCannotRefactorMessage(message);
    }

    return null;
  }

  private static void showErrorMessage(Project project, Editor editor, String message) {
    CommonRefactoringUtil.showErrorHint(project, editor, message, REFACTORING_NAME, null);
  }

  @Nullable
  protected static Function getSuperMethod(@Nullable Function function, final String actionTitle, final String questionText) {
    final PhpClass clazz = function instanceof Method ? ((Method)function).getContainingClass() : null;
    // Plain functions and methods without a containing class are returned unchanged, with no
    // question asked.
    if (clazz == null) return function;
    Method method = (Method) function;
    // Constructors are searched separately, as the flag passed here shows.
    final Function deepestMethod = PhpChangeSignatureUsageSearcher.findDeepestSuperMethod(method, method.getMethodType(false) == Method.MethodType.CONSTRUCTOR);
    if (deepestMethod == null) return function;

    assert deepestMethod instanceof Method;
    method = (Method) deepestMethod;
    final PhpClass baseClass = method.getContainingClass();
    assert baseClass != null;
    final String signature = PhpFunctionCodeGenerator.CALL.generate((Method) function);
    String message = PhpBundle.message(
        baseClass.isInterface() ? "change.signature.find.usages.of.base.interface" : "change.signature.find.usages.of.base.class",
        signature, getFormattedClass(clazz), getFormattedClass(baseClass), questionText);
    // In unit-test mode no dialog is shown and the fixed OK answer is used instead.
    final int result = ApplicationManagerEx.getApplicationEx().isUnitTestMode() ? Messages.OK :
                       Messages.showYesNoCancelDialog(function.getProject(), message, actionTitle, Messages.getQuestionIcon());

    switch (result) {
      case Messages.YES:
        return deepestMethod;
      case Messages.NO:
        return function;
      default:
        return null;
    }
  }

  /**
   * Builds a class label for the question. Class Foo in namespace "\App\" gives "Foo (\App\)",
   * while a class in the global namespace "\" gives just "Foo".
   */
  private static String getFormattedClass(PhpClass clazz) {
    final String namespaceName = clazz.getNamespaceName();
    return clazz.getName() + ("\\".equals(namespaceName) ? "" : (" ("+namespaceName+")"));
  }
}
