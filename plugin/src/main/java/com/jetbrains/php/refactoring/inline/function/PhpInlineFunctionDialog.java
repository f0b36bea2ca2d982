/*
 * Options dialog for inlining a PHP function or method, built from the callee and the optional
 * call site. It labels its choices "method" or "function" from the element's type. When confirmed,
 * it runs a PhpInlineFunctionProcessor with the chosen scope and declaration handling.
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
  private final Editor myEditor;
  private final Function myFunction;
  private final FunctionReference myReference;

  protected PhpInlineFunctionDialog(Project project, Editor editor, Function function, FunctionReference methodReference) {
    super(project, true, function);
    myEditor = editor;
    myFunction = function;
    myReference = methodReference;
    // Tells the base dialog whether the "this invocation only" choice applies; it has no call to
    // point at when opened from the declaration.
    myInvokedOnReference = methodReference != null;
    setTitle(PhpBundle.message("refactoring.inline.function.title", StringUtil.capitalize(getElementKindDescription(myFunction))));
    init();
  }

  @Override
  protected String getNameLabelText() {
    return PhpInlineFunctionProcessor.getElementDescription(myFunction, true);
  }

  @Override
  protected String getBorderTitle() {
    return RefactoringBundle.message("inline.method.border.title");
  }

  @Override
  protected String getInlineAllText() {
    return PhpBundle.message("refactoring.inline.function.all.invocations.and.remove.the.method", getElementKindDescription(myFunction));
  }

  @Override
  protected String getKeepTheDeclarationText() {
    // The custom keep-the-declaration label is used only for writable functions; otherwise the
    // base dialog's text is used.
    if (myFunction.isWritable()) {
      return PhpBundle.message("refactoring.inline.function.all.invocations.keep.the.method", getElementKindDescription(myFunction));
    }
    return super.getKeepTheDeclarationText();
  }

  @Override
  protected String getInlineThisText() {
    return PhpBundle.message("refactoring.inline.function.this.invocation.only.and.keep.the.method", getElementKindDescription(myFunction));
  }

  @Override
  protected boolean isInlineThis() {
    // Returning false means the base dialog does not start with "this invocation only" as its
    // default.
    return false;
  }

  @Override
  protected void doAction() {
    // The last argument is the opposite of "keep the declaration": true asks the processor to
    // remove the function after inlining.
    invokeRefactoring(new PhpInlineFunctionProcessor(
      getProject(),
      myEditor,
      myFunction,
      myReference,
      isInlineThisOnly(),
      !isKeepTheDeclaration()
    ));
  }

  @NotNull
  private static String getElementKindDescription(final Function function) {
    // Any Method is described as "method"; every other Function, including closures, as
    // "function".
    return function instanceof Method ? "method" : "function";
  }
}
