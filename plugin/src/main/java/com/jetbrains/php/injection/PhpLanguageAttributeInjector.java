/*
 * Finds the language for a string literal passed as a call argument by reading the Language
 * attribute on the matching parameter of the called function. The literal may be the argument
 * itself or one operand of a concatenation argument. The attribute's first argument, unquoted, is
 * looked up as a language ID.
 */
package com.jetbrains.php.injection;

import com.intellij.lang.Language;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.Arrays;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLanguageAttributeInjector extends PhpInjectorBase {
  /**
   * Fully qualified attribute name, with a leading backslash, as passed to getAttributes.
   */
  public static final String LANGUAGE_ATTRIBUTE_FQN = "\\JetBrains\\PhpStorm\\Language";

  @Nullable
  @Override
  public Language doGetInjectedLanguage(@NotNull PsiElement host) {
    // Searches up from the host for the enclosing function reference, passing Statement.INSTANCEOF
    // as the second condition; null ends the lookup.
    FunctionReference fc = (FunctionReference)PhpPsiUtil.getParentByCondition(host, true, FunctionReference.INSTANCEOF, Statement.INSTANCEOF);
    if (fc == null) return null;

    List<PsiElement> arguments = Arrays.asList(fc.getParameters());
    // The index of the argument that holds the host; for foo($a, 'x' . $b) with host 'x' it is 1.
    int argIndex = ContainerUtil.indexOf(arguments, arg -> isPartOfInjectedArgument(host, arg));
    if (argIndex < 0) return null;

    // Each resolved callee is tried in turn, and the first whose mapped parameter carries the
    // attribute with an argument wins; #[Language("SQL")] gives the ID SQL.
    String languageId = StreamEx.of(fc.multiResolve(false))
      .map(ResolveResult::getElement)
      .select(Function.class)
      .map(f -> PhpParamsInspection.getMappedParam(arguments, Arrays.asList(f.getParameters()), argIndex))
      .nonNull()
      .map(p -> ContainerUtil.getFirstItem(p.getAttributes(LANGUAGE_ATTRIBUTE_FQN)))
      .nonNull()
      .map(a -> ContainerUtil.getFirstItem(a.getArguments()))
      .nonNull()
      .map(arg -> StringUtil.unquoteString(arg.getValue()))
      .findFirst()
      .orElse(null);

    // An ID that names no registered language yields null.
    return languageId != null ? Language.findLanguageByID(languageId) : null;
  }

  private static boolean isPartOfInjectedArgument(@NotNull PsiElement host, PsiElement arg) {
    // Hosts that are not string literals never match any argument.
    return host instanceof StringLiteralExpression
           && (arg == host ||
               arg instanceof ConcatenationExpression &&
               PhpCompletionContributor.unwrapOperands((ConcatenationExpression)arg).contains(host));
  }
}
