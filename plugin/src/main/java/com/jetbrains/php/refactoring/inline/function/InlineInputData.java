/*
 * Gathers what inlining one call needs: the callee, the call, and one argument expression per
 * declared parameter. When the call goes through a class reference that resolves, it also keeps
 * that class's superclass. If the last declared parameter is variadic, the trailing call arguments
 * are packed into a single PHP array literal, so that parameter receives one expression.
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

import org.jetbrains.annotations.NotNull;

public class InlineInputData {

  @NotNull public final Function myFunction;
  public final FunctionReference myFunctionReference;
  /**
   * Without a variadic parameter this holds the call arguments as written, which may be fewer or
   * more than the declared parameters.
   */
  public final PsiElement[] parameterExpressions;
  /**
   * This stays null unless the call is a MethodReference.
   */
  private PhpExpression myClassReference;
  /**
   * This stays null unless the qualifier is a ClassReference that resolves to a PhpClass.
   */
  private PhpClass parentClass;

  public InlineInputData(FunctionReference reference, @NotNull Function function) {
    myFunction = function;
    Project project = myFunction.getProject();
    myFunctionReference = reference;
    // The reference is dereferenced here, so it must not be null.
    PsiElement[] parameters = myFunctionReference.getParameters();
    Parameter[] parameterDeclarations = function.getParameters();
    if (parameterDeclarations.length > 0 && parameterDeclarations[parameterDeclarations.length - 1].isVariadic()) {
      // Example: with declarations ($a, ...$rest) and the call f(1, 2, 3), the range is min(1,
      // 3)=1 to 3, giving [2, 3]. Those are packed as "[2,3]", so the result is [1, [2,3]]. A call
      // f() gives min(1, 0)=0 and an empty "[]".
      PsiElement packedParameter = constructArray(project, Arrays.copyOfRange(parameters, Math.min(parameterDeclarations.length - 1, parameters.length), parameters.length));
      parameterExpressions = ArrayUtil.mergeArrays(Arrays.copyOfRange(parameters, 0, parameterDeclarations.length - 1),
                                                   packedParameter);
    } else {
      parameterExpressions = parameters;
    }
    if (reference instanceof MethodReference) {
      myClassReference = ((MethodReference)myFunctionReference).getClassReference();
      if (myClassReference instanceof ClassReference) {
        PsiElement resolve = ((ClassReference)myClassReference).resolve();
        if (resolve instanceof PhpClass) {
          PhpClass aClass = (PhpClass)resolve;
          // This keeps the superclass of the class named at the call site, not that class itself.
          parentClass = aClass.getSuperClass();
        }
      }
    }
  }

  private static PsiElement constructArray(Project project, PsiElement[] elements) {
    // Joins the source texts of the elements with commas in short array syntax and parses the
    // result as an array expression. For example, the texts "$x" and "2" give "[$x,2]".
    return PhpPsiElementFactory.createPhpPsiFromText(project,
                                              ArrayCreationExpression.class,
                                              "[" + StringUtil.join(elements, element -> element.getText(), ",") + "]");
  }

  public PhpExpression getClassReference() {
    return myClassReference;
  }

  public PhpClass getParentClass() {
    return parentClass;
  }
}
