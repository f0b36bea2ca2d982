/*
 * Rewrites a callable expression that carries a `...` token into an arrow function whose body is
 * that expression. The fix is offered only when the project's language level supports arrow
 * functions. invoke resolves the callee and chooses either an empty parameter list or a forwarded
 * `...$args`. It edits the `...` token in place, wraps the edited text in `fn(...) => ...` and
 * swaps the result into the tree.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpReplaceFirstClassCallableWithArrowFunQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  public PhpReplaceFirstClassCallableWithArrowFunQuickFix(@NotNull PhpCallableFunction function) {
    super(function);
  }

  @Override
  public @NotNull String getText() {
    return getFamilyName();
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    // Goes through the base class's editor-based entry point with no editor, which reaches the
    // five-argument invoke below with the stored element.
    invoke(project, null, file);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("replace.with.arrow.function");
  }

  @Override
  public boolean isAvailable(@NotNull Project project,
                             @NotNull PsiFile file,
                             @Nullable Editor editor,
                             @NotNull PsiElement startElement,
                             @NotNull PsiElement endElement) {
    return PhpLanguageFeature.ARROW_FUNCTION_SYNTAX.isSupported(project);
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor,
                     @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    PhpCallableFunction expression = ObjectUtils.tryCast(startElement, PhpCallableFunction.class);
    if (expression == null) return;

    // Without a `...` token there is nothing to rewrite, so the code is left untouched.
    PsiElement variadic = PhpPsiUtil.getChildOfType(expression, PhpTokenTypes.opVARIADIC);
    if (variadic == null) return;

    ResolveResult[] resolveResults = expression.multiResolve(false);
    List<Function> functions = StreamEx.of(resolveResults).map(r -> r.getElement()).select(Function.class).toList();
    boolean hasParameters = ContainerUtil.exists(functions, c -> c.getParameters().length > 0);
    // Arguments are dropped only when at least one target resolved and no resolved function takes
    // parameters. For example, `foo(...)` with `function foo()` gives `fn() => foo()`, while an
    // unresolved call or `function foo($x)` gives `fn(...$args) => foo(...$args)`.
    String args = !functions.isEmpty() && !hasParameters ? "" : "...$args";
    if (args.isEmpty()) {
      // Deleting the token turns `foo(...)` into the plain call `foo()`.
      variadic.delete();
    }
    else {
      // Puts `$args` right after the `...` token, so the call spreads the arrow function's
      // variadic parameter.
      expression.addAfter(PhpPsiElementFactory.createVariable(project, "args", true), variadic);
    }

    // getText is read after the edit above, so the body already holds the rewritten argument list.
    String closureText = String.format("fn(%s) => %s", args, expression.getText());
    PsiElement closure = PhpPsiElementFactory.createFromText(project, PhpElementTypes.CLOSURE, closureText);
    expression.replace(closure);
  }
}
