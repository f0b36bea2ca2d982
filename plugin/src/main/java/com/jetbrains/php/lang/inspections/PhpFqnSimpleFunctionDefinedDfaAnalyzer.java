/*
 * The analyzer recognizes a call to the configured function used as a condition, and performDFA
 * records that call's class as defined or undefined for the branch being analyzed. getClassFqn
 * turns the first argument into a class name, and every other condition goes to the base analyzer
 * unchanged.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionsDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reaching-definitions analysis for one function that checks a class by name, such as
 * class_exists: a call used as a condition marks the class named by its first argument (a string
 * or Foo::class) defined where the condition holds and undefined where it fails. Classes are
 * tracked by fully qualified name.
 */
public class PhpFqnSimpleFunctionDefinedDfaAnalyzer extends PhpReachingDefinitionsDFAnalyzer {
  private final @NotNull String myFunctionName;

  public PhpFqnSimpleFunctionDefinedDfaAnalyzer(@NotNull String functionName) {
    myFunctionName = functionName;
  }

  @Override
  protected Result performDFA(@Nullable PsiElement condition, boolean value) {
    // Method references are excluded, so a call such as $obj->class_exists() is never taken for
    // the global function.
    if (condition instanceof FunctionReference && !(condition instanceof MethodReference)) {
      FunctionReference reference = (FunctionReference)condition;
      if (PhpLangUtil.equalsFunctionNames(myFunctionName, reference.getName())) {
        ParameterList parameterList = reference.getParameterList();
        PsiElement[] parameters = parameterList != null ? parameterList.getParameters() : PsiElement.EMPTY_ARRAY;
        // Only the first argument names the class. With no arguments, or an argument getClassFqn
        // can't read, the call falls through to the base analysis.
        String fqn = parameters.length > 0 ? getClassFqn(parameters[0]) : null;
        if (fqn != null) {
          Result result = new Result();
          // value is the outcome being assumed, so the true branch records the class as defined
          // and the false branch as undefined.
          if (value) {
            result.addDefined(fqn);
          }
          else {
            result.addUndefined(fqn);
          }
          return result;
        }
      }
    }
    // Conditions this analyzer does not recognize are left to the inherited handling.
    return super.performDFA(condition, value);
  }

  private static @Nullable String getClassFqn(@NotNull PsiElement argument) {
    if (argument instanceof StringLiteralExpression) {
      String name = ((StringLiteralExpression)argument).getContents();
      // A blank or all-space string yields null, so no class is recorded for it.
      return StringUtil.isEmptyOrSpaces(name) ? null : PhpLangUtil.toFQN(name);
    }
    // Only the ::class form counts, so a constant such as Foo::BAR returns null.
    if (argument instanceof ClassConstantReference && "class".equals(((ClassConstantReference)argument).getName())) {
      PsiElement classReference = ((ClassConstantReference)argument).getClassReference();
      // When the part before ::class is not a ClassReference, no name is returned.
      return classReference instanceof ClassReference ? ((ClassReference)classReference).getFQN() : null;
    }
    return null;
  }
}
