/*
 * Builds the call-site inputs for inlining one PHP function or method call. The constructor pairs
 * the call's argument expressions with the callee's parameters. When the last parameter is
 * variadic, it packs the surplus arguments into one array literal. For a method call through a
 * class reference, it also resolves that class and records its superclass. The getters then hand
 * these values to the inline refactoring.
 */
package com.jetbrains.php.refactoring.inline.function;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;

import java.util.Arrays;

public class InlineInputData {
  public final Function myFunction;
  public final FunctionReference myFunctionReference;
  /**
   * One entry per callee parameter when the last parameter is variadic, otherwise exactly the
   * call's own argument list.
   */
  public final PsiElement[] myExpressions;

  /**
   * Set only when the call is a MethodReference, otherwise stays null.
   */
  private PhpExpression myClassReference;
  /**
   * Superclass of the class named in the call, null unless that class reference resolves to a
   * PhpClass.
   */
  private PhpClass parentClass;

  public InlineInputData(FunctionReference methodReference, Function function) {
    myFunction = function;
    Project project = myFunction.getProject();
    myFunctionReference = methodReference;

    final PsiElement[] argsExpr = myFunctionReference.getParameters();
    final Parameter[] params = function.getParameters();
    final PsiElement[] arguments;
    // if the last parameter is variadic, all trailing arguments are merged into a single array expression
    // which is used as the argument for that parameter
    if (params.length > 0 && params[params.length - 1].isVariadic()) {
      // Example: for parameters ($a, ...$rest) and arguments (1, 2, 3), the copy starts at min(1,
      // 3) = 1 and yields "[2,3]". With no trailing arguments the literal is "[]". The min keeps
      // the start index inside the argument array.
      final PsiElement arrayExpr = constructArray(project, Arrays.copyOfRange(argsExpr, Math.min(params.length - 1, argsExpr.length), argsExpr.length));
      // Keeps the leading arguments, one per non-variadic parameter, then appends the array, so
      // the example above becomes [1, [2,3]].
      arguments = ArrayUtil.mergeArrays(Arrays.copyOfRange(argsExpr, 0, params.length - 1), new PsiElement[]{arrayExpr});
    }
    else {
      arguments = argsExpr;
    }
    myExpressions = arguments;
    if (methodReference instanceof MethodReference) {
      myClassReference = ((MethodReference)myFunctionReference).getClassReference();
      if (myClassReference instanceof ClassReference) {
        PsiElement aClass = ((ClassReference)myClassReference).resolve();
        if (aClass instanceof PhpClass) {
          // The superclass of the named class, not the class itself, e.g. for B::f() where B
          // extends A this records A.
          parentClass = ((PhpClass)aClass).getSuperClass();
        }
      }
    }
  }

  /**
   * Joins the source text of each element with commas inside brackets and parses it back as a
   * fresh ArrayCreationExpression, so the result is new PSI that is not attached to the caller's
   * file.
   */
  private static PsiElement constructArray(final Project project, PsiElement[] params) {
    return PhpPsiElementFactory.createPhpPsiFromText(
      project, ArrayCreationExpression.class, "[" + StringUtil.join(params, e -> e.getText(), ",") + "]");
  }

  public PsiElement[] getExpressions() {
    return myExpressions;
  }

  public PhpExpression getClassReference() {
    return myClassReference;
  }

  public PhpClass getParentClass() {
    return parentClass;
  }
}
