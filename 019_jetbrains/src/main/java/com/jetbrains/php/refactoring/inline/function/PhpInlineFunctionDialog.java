/*
 * Shows the options dialog for inlining a PHP function or static method, and on confirmation
 * passes the chosen mode to a PhpInlineFunctionProcessor. Its labels say "method" or "function"
 * depending on whether the target is a Method. The constructor stores the target and the optional
 * call-site reference before calling init(), because the getters that label the dialog read those
 * fields.
 */
package com.jetbrains.php.refactoring.inline.function;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.inline.InlineOptionsDialog;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;

import org.jetbrains.annotations.NotNull;

public class PhpInlineFunctionDialog extends InlineOptionsDialog {

  private final Function         myFunction;
  private final FunctionReference myReference;

  protected PhpInlineFunctionDialog(Project project, Editor editor, Function function, FunctionReference functionReference) {
    super(project, true, function);
    myFunction = function;
    myReference = functionReference;
    // This is true only when the refactoring started from a call; a null reference means it
    // started on the declaration.
    myInvokedOnReference = functionReference != null;
    setTitle(PhpBundle.message("refactoring.inline.function.title", StringUtil.capitalize(getElementKindDescription(myFunction))));
    init();
  }

  protected String getNameLabelText() {
    return PhpInlineFunctionPresenter.getElementDescription(myFunction, true);
  }

  protected String getBorderTitle() {
    return RefactoringBundle.message("inline.method.border.title");
  }

  protected String getInlineAllText() {
    return PhpBundle.message("refactoring.inline.function.all.invocations.and.remove.the.method",
                             getElementKindDescription(myFunction));
  }

  @Override
  protected String getKeepTheDeclarationText() {
    // The keep-the-declaration wording names the function only when its declaration is writable;
    // otherwise the superclass text is used.
    if (myFunction.isWritable()) {
      return PhpBundle.message("refactoring.inline.function.all.invocations.keep.the.method", getElementKindDescription(myFunction));
    }
    return super.getKeepTheDeclarationText();
  }

  protected String getInlineThisText() {
    return PhpBundle.message("refactoring.inline.function.this.invocation.only.and.keep.the.method",
                             getElementKindDescription(myFunction));
  }

  protected boolean isInlineThis() {
    return false;
  }

  protected void doAction() {
    // The reference may be null here. The last argument asks the processor to delete the
    // declaration exactly when the user did not choose to keep it.
    invokeRefactoring(new PhpInlineFunctionProcessor(getProject(), myFunction, myReference, isInlineThisOnly(), !isKeepTheDeclaration()));
  }

  protected String getHelpId() {
    return "refactoring.inlineMethod";
  }

  @NotNull
  private static String getElementKindDescription(Function function) {
    // A Method is also a Function, so this check alone picks the word used in the title and in
    // every option label.
    return function instanceof Method ? "method" : "function";
  }
}
