/*
 * Works out which PHP function or method a change-signature action should act on and opens the
 * signature dialog for it. Both invoke entry points resolve a target element and a caret context
 * element and pass them to invokeOnElement. That method first runs refactorStatus and shows an
 * error hint if it returns a message. Otherwise getSuperMethod may ask whether to refactor the
 * deepest base method instead, and the dialog is then built from a PhpMethodDescriptor of the
 * chosen function.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.core.CoreBundle;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsContexts;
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
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.impl.PhpTraitUseRuleImpl;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no state, so every method works only from its arguments, the caret and the PSI tree.
 */
public class PhpChangeSignatureHandler implements ChangeSignatureHandler {
  @Override
  @Nullable
  public PsiElement findTargetMember(@NotNull PsiElement element) {
    /*
      Allowed places to set the caret:
        1) on the function name
        2) on any of function parameters
        3) on any function call reference
        4) in the braces that follow the function name
    */

    PsiElement parameterList = PhpPsiUtil.getParentByCondition(element, false, ParameterList.INSTANCEOF);
    // A caret anywhere inside a declaration's parameter list picks that function, but a parameter
    // list whose parent is not a Function falls through to the checks below.
    if (parameterList != null) {
      PsiElement possibleFunction = parameterList.getParent();
      if (possibleFunction instanceof Function) {
        return possibleFunction;
      }
    }

    PsiElement parent = element.getParent();
    // The function name, the function keyword and either parenthesis of a declaration all pick the
    // declaring function.
    if (parent instanceof Function && (((Function)parent).getNameIdentifier() == element || PhpPsiUtil.isOfType(element, PhpTokenTypes.kwFUNCTION) ||
                                       PhpPsiUtil.isOfType(element, PhpTokenTypes.chLPAREN) || PhpPsiUtil.isOfType(element, PhpTokenTypes.chRPAREN))) {
      return parent;
    }

    if (parent instanceof FunctionReference &&
        (((FunctionReference)parent).getNameNode() == element
           || PhpPsiUtil.isOfType(element, PhpTokenTypes.chLPAREN) || PhpPsiUtil.isOfType(element, PhpTokenTypes.chRPAREN))) {
      // For a call, resolving and then recursing returns the resolved Function itself through the
      // instanceof check below; an unresolved call yields null.
      PsiElement resolvedElement = ((FunctionReference)parent).resolve();
      return resolvedElement != null ? findTargetMember(resolvedElement) : null;
    }

    if (element instanceof PhpTraitUseRuleImpl.TraitUseRuleRenameableFakePsiElement) {
      return ((PhpTraitUseRuleImpl.TraitUseRuleRenameableFakePsiElement)element).getOriginal();
    }

    if (element instanceof Function) {
        return element;
    }

    return null;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
    // Uses the interface's file-and-editor lookup first, and falls back to the PSI element in the
    // data context when the caret finds nothing.
    PsiElement element = findTargetMember(file, editor);
    if (element == null) element = CommonDataKeys.PSI_ELEMENT.getData(dataContext);

    // The element under the caret is passed on separately as the dialog's context, even when the
    // target was found through the data context.
    PsiElement context = file.findElementAt(editor.getCaretModel().getOffset());

    invokeOnElement(project, editor, element, context);
  }

  @Override
  public void invoke(@NotNull Project project, PsiElement @NotNull [] elements, @Nullable DataContext dataContext) {
    // Acts only when exactly one element is selected; any other count does nothing.
    if (elements.length != 1) return;

    Editor editor = dataContext != null ? CommonDataKeys.EDITOR.getData(dataContext) : null;
    PsiElement context = getContextElement(dataContext);

    // Without an editor and file in the data context, the target element itself serves as the
    // context.
    invokeOnElement(project, editor, elements[0], context == null ? elements[0] : context);
  }

  @Override
  public @Nullable String getTargetNotFoundMessage() {
    return null;
  }


  @Nullable
  private static PsiElement getContextElement(@Nullable DataContext dataContext) {
    if (dataContext == null) return null;

    final Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    if (editor == null) return null;

    final PsiFile file = CommonDataKeys.PSI_FILE.getData(dataContext);
    if (file == null) return null;

    // Returns the leaf at the caret offset, which may be null when the caret is at the very end of
    // the file.
    return file.findElementAt(editor.getCaretModel().getOffset());
  }

  public static void invokeOnElement(final Project project, final Editor editor, PsiElement element, final PsiElement context) {
    @NlsContexts.DialogMessage String message = refactorStatus(project, element);
    // An empty status means the element passed every check, which includes being a Function, so
    // the cast below cannot fail.
    if (StringUtil.isEmpty(message)) {
        Function newFunction = getSuperMethod((Function)element);
        // Null means the user cancelled the base-method question.
        if (newFunction == null) return;
        if (!newFunction.equals(element)) {
          // Recursing on the chosen base method runs refactorStatus on it again, so an unusable
          // base method still ends in an error hint.
          invokeOnElement(project, editor, newFunction, context);
          return;
        }

        PhpMethodDescriptor method = new PhpMethodDescriptor((Function)element);
      PhpChangeSignatureDialog dialog = new PhpChangeSignatureDialog(project, method, context);
        dialog.show();
    }
    else {
      showErrorMessage(editor, element, message);
    }
  }

  public static @Nullable @NlsContexts.DialogMessage String refactorStatus(Project project, PsiElement element) {
    if (!(element instanceof Function)) {
      return RefactoringBundle.getCannotRefactorMessage(getCanRefactorOnlyFunctions());
    }
    // Outside the project, a physical element is rejected, and a non-physical one is rejected only
    // if it is read-only; a writable non-physical element passes.
    if (!PsiManager.getInstance(project).isInProject(element)) {
      if (element.isPhysical()) {
        String message = RefactoringBundle.message("error.out.of.project.element", UsageViewUtil.getType(element));
        return RefactoringBundle.getCannotRefactorMessage(message);
      }
      else if (!element.isWritable()) {
        return RefactoringBundle.getCannotRefactorMessage(CoreBundle.message("editing.read.only.file.hint"));
      }
    }
    // Elements inside an injected fragment's prefix or suffix text are rejected, even when they
    // are in the project.
    if (InjectedLanguageUtil.isInInjectedLanguagePrefixSuffix(element)) {
      String message = RefactoringBundle.message("error.in.injected.lang.prefix.suffix", UsageViewUtil.getType(element));
      return RefactoringBundle.getCannotRefactorMessage(message);
    }
    return null;
  }

  private static void showErrorMessage(final Editor editor, final PsiElement element, @NlsContexts.DialogMessage final String message) {
    CommonRefactoringUtil.showErrorHint(element.getProject(), editor, message, RefactoringBundle.message("changeSignature.refactoring.name"),
                                        null);
  }

  @Nullable
  public static Function getSuperMethod(@Nullable Function function) {
   // Plain functions and methods without a containing class come back unchanged, and so does a
   // null argument.
   PhpClass containingClass = function instanceof Method ? ((Method)function).getContainingClass() : null;
   if (containingClass == null) {
     return function;
   }

    Method method = (Method)function;
    // For constructors, the constructor flag is passed to the search as true.
    Method base = PhpChangeSignatureUsageSearcher.findDeepestSuperMethod(method, method.getMethodType(false) == Method.MethodType.CONSTRUCTOR);
    if (base == null) return function;

    PhpClass baseClass = base.getContainingClass();
    assert baseClass != null;    

    String functionText = PhpFunctionCodeGenerator.CALL.generate(method);

    String message = PhpBundle.message(
      baseClass.isInterface() ? "change.signature.find.usages.of.base.interface"
                              : "change.signature.find.usages.of.base.class",
      functionText, getFormattedClass(containingClass), getFormattedClass(baseClass), RefactoringBundle.message("to.refactor"));

    // In unit-test mode the answer is fixed at 0, so tests always refactor the base method.
    int selection = ApplicationManager.getApplication().isUnitTestMode() ? 0
                                                                         : Messages.showYesNoCancelDialog(
      function.getProject(),
      message,
      RefactoringBundle.message("changeSignature.refactoring.name"),
      Messages.getQuestionIcon()
    );

    // Yes (0) picks the base method, No (1) keeps the method that was chosen, and Cancel or
    // closing the dialog gives null.
    switch (selection) {
      case 0:
        return base;
      case 1:
        return function;
      default:
        return null;
    }
  }

  private static String getFormattedClass(PhpClass aClass) {
    String ns = aClass.getNamespaceName();

    // The global namespace "\" is left out, so a class Foo there shows as "Foo", while in
    // namespace ns it shows as "Foo (ns)".
    return aClass.getName() + ("\\".equals(ns) ? "" : " (" + ns + ")");
  }

  @NlsContexts.DialogMessage
  private static String getCanRefactorOnlyFunctions() {
    return PhpBundle.message("change.signature.error.wrong.caret.position");
  }
}
