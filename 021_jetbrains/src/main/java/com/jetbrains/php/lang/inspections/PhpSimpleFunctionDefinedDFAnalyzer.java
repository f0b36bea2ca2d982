/*
 * Data-flow analyzer that treats a call to one named plain function as a definedness test on its
 * first argument. If a condition is such a call, the argument's text is recorded as defined when
 * the condition is true and as undefined when it is false. Any other condition, and any matching
 * call without a usable first argument, goes to the inherited analysis.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.dataFlow.PhpDefinedDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSimpleFunctionDefinedDFAnalyzer extends PhpDefinedDFAnalyzer {
  @NotNull
  private final String myFunctionName;

  public PhpSimpleFunctionDefinedDFAnalyzer(@NotNull String name) {
    myFunctionName = name;
  }

  @NotNull
  @Override
  protected Result performDFA(@Nullable PsiElement condition, boolean value) {
    // Method calls are function references too, so the second test stops a method with the same
    // name from matching.
    if (condition instanceof FunctionReference && !(condition instanceof MethodReference)) {
      final FunctionReference fr = (FunctionReference) condition;
      if (PhpLangUtil.equalsFunctionNames(myFunctionName, fr.getName())) {
        final ParameterList parameterList = fr.getParameterList();
        if (parameterList != null) {
          final PsiElement[] params = parameterList.getParameters();
          if (params.length > 0) {
            final PsiElement param = params[0];
            final String paramText = PhpCodeInsightUtil.toString(param, false);
            // Example: built with "is_object" and given is_object($x), a true branch yields $x as
            // defined and a false branch yields it as undefined. Blank text gives nothing to track
            // and falls through.
            if (!StringUtil.isEmptyOrSpaces(paramText)) {
              final Result result = new Result();
              if (value) {
                result.addDefined(paramText);
              }
              else {
                result.addUndefined(paramText);
              }
              return result;
            }
          }
        }
      }
    }
    // Reached for non-matching conditions, calls without a parameter list or arguments, and blank
    // argument text; the assert keeps this method's @NotNull contract.
    final Result result = super.performDFA(condition, value);
    assert result != null;
    return result;
  }
}
