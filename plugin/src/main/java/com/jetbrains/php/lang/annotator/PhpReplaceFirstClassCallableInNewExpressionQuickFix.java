/*
 * Quick fix that replaces a PHP new expression with a closure that constructs the same class. It
 * uses an arrow function when the project supports arrow function syntax, and an anonymous
 * function otherwise. That support flag is read once in the constructor and decides both the
 * displayed name and the template used in invoke. Whether the closure forwards arguments depends
 * on which constructors the class reference resolves to.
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
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpReplaceFirstClassCallableInNewExpressionQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  /**
   * Captured at construction, so the displayed name and the generated code always use the same
   * syntax choice.
   */
  private final boolean myIsArrowFunctionSupported;

  public PhpReplaceFirstClassCallableInNewExpressionQuickFix(@NotNull NewExpression expression) {
    super(expression);
    myIsArrowFunctionSupported = PhpLanguageFeature.ARROW_FUNCTION_SYNTAX.isSupported(expression.getProject());
  }

  @Override
  public @NotNull String getText() {
    return getFamilyName();
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    // The editor-less overload forwards to the base invoke(project, editor, file) with a null
    // editor.
    invoke(project, null, file);
  }

  @Override
  public @NotNull String getFamilyName() {
    return myIsArrowFunctionSupported ? PhpBundle.message("replace.with.arrow.function") : PhpBundle.message("replace.with.anonymous.function");
  }

  @Override
  public boolean isAvailable(@NotNull Project project,
                             @NotNull PsiFile file,
                             @Nullable Editor editor,
                             @NotNull PsiElement startElement,
                             @NotNull PsiElement endElement) {
    NewExpression newExpression = ObjectUtils.tryCast(startElement, NewExpression.class);
    // Available only while the start element is a NewExpression with a class reference; invoke
    // checks the same conditions again and returns early if they fail.
    return newExpression != null && newExpression.getClassReference() != null;
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    NewExpression newExpression = ObjectUtils.tryCast(startElement, NewExpression.class);
    if (newExpression == null) return;
    ClassReference classReference = newExpression.getClassReference();
    if (classReference == null) return;

    // Both templates take the parameter list, the class text and the argument list, in that order.
    String template = myIsArrowFunctionSupported ? "fn(%s) => new %s(%s)" : "function(%s) { return new %s(%s); }";
    ResolveResult[] resolveResults = classReference.multiResolve(false);
    // Only resolve targets that are Method instances are kept; they are treated as the class's
    // constructors.
    List<Method> constructors = StreamEx.of(resolveResults).map(ResolveResult::getElement).select(Method.class).toList();
    boolean hasConstructorWithParameters = ContainerUtil.exists(constructors, constructor -> constructor.getParameters().length > 0);
    // arguments are forwarded unless the class resolves and no constructor takes parameters
    String args = resolveResults.length != 0 && !hasConstructorWithParameters ? "" : "...$args";

    // For new Foo, where Foo resolves and no constructor has parameters, the arrow template gives
    // "fn() => new Foo()". If any constructor has parameters, or nothing resolves, the result is
    // "fn(...$args) => new Foo(...$args)".
    PsiElement replacement = PhpPsiElementFactory
      .createFromText(project, PhpElementTypes.CLOSURE, String.format(template, args, classReference.getText(), args));
    // Only the class reference text is reused; arguments written in the original new expression
    // are not copied into the closure.
    newExpression.replace(replacement);
  }
}
