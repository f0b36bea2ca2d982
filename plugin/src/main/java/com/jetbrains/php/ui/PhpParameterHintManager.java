/*
 * Computes the inline parameter-name hints for one PHP call or new expression in the constructor,
 * and getDescriptors only returns them. The callee is resolved first, and hints are built only
 * when it is a Function. On top of that, a flag must force them, or the callee must not be a
 * setter and some argument must be unclear. Arguments are then paired with parameters by position.
 * Each pair passing the per-argument rules becomes one InlayInfo placed at the argument's start
 * offset.
 */
package com.jetbrains.php.ui;

import com.intellij.codeInsight.hints.InlayInfo;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpParameterHintManager {
  @NotNull
  private final List<InlayInfo> myDescriptors;

  public PhpParameterHintManager(@NotNull ParameterListOwner callExpression, final boolean showForAll, final boolean passByRef) {
    PsiElement[] callArguments = callExpression.getParameters();

    // Stays null when a new expression has no class reference or the call is of another kind,
    // which leaves the list empty.
    PsiElement resolveResult = null;
    List<InlayInfo> descriptors = Collections.emptyList();

    if (callExpression instanceof NewExpression) {
      ClassReference classReference = ((NewExpression)callExpression).getClassReference();
      if (classReference != null) {
        resolveResult = classReference.resolve();
      }
    }
    else if (callExpression instanceof FunctionReference) {
      resolveResult = ((FunctionReference)callExpression).resolve();
    }

    // && binds tighter than ||, so the setter and unclear-argument checks apply only when both
    // flags are false.
    if (resolveResult instanceof Function &&
        (showForAll || passByRef || isMethodToShowParams(resolveResult) && hasUnclearExpressions(callArguments))) {
      Function method = (Function) resolveResult;
      Parameter[] parameters = method.getParameters();

      descriptors = buildDescriptors(callArguments, parameters, showForAll, passByRef);
    }

    myDescriptors = descriptors;
  }

  private static boolean isMethodToShowParams(@NotNull PsiElement resolveResult) {
    if (resolveResult instanceof Function) {
      Function method = (Function)resolveResult;
      return !isSetter(method);
    }
    return false;
  }

  private static boolean hasSingleParameter(Function method) {
    return method.getParameters().length == 1;
  }

  private static boolean isSetter(Function method) {
    String methodName = method.getName();
    if (hasSingleParameter(method) && methodName.startsWith("set") &&
        (methodName.length() == 3 || methodName.length() > 3 && Character.isUpperCase(methodName.charAt(3)))) {
      return true;
    }

    return false;
  }

  static boolean isUnclearExpression(@Nullable PsiElement callArgument) {
    // Number and string literals, signed numbers such as -1, constants, class constants, binary
    // and ternary expressions count as unclear.
    if (PhpPsiUtil.isOfType(callArgument, PhpElementTypes.NUMBER, PhpElementTypes.STRING)) {
      return true;
    }
    else if (callArgument instanceof UnaryExpression) {
      UnaryExpression expr  = (UnaryExpression)callArgument;
      PsiElement operation = expr.getOperation();
      if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.opMINUS, PhpTokenTypes.opPLUS)) {
        // A sign applied to anything but a number, like -$x, is not unclear.
        if (PhpPsiUtil.isOfType(expr.getValue_2(), PhpElementTypes.NUMBER)) {
          return true;
        }
      }
    }
    else if (callArgument instanceof ConstantReference || callArgument instanceof ClassConstantReference ||
             callArgument instanceof BinaryExpression || callArgument instanceof TernaryExpression) {
      return true;
    }

    return false;
  }

  @NotNull
  public List<InlayInfo> getDescriptors() {
    return myDescriptors;
  }

  @NotNull
  private static List<InlayInfo> buildDescriptors(@NotNull PsiElement[] callArguments, @NotNull Parameter[] parameters,
                                                  final boolean showForAll, final boolean passByRef) {
    List<InlayInfo> descriptors = ContainerUtil.newArrayList();
    // Pairs stop at the shorter array. For example, 3 arguments to a 2-parameter function give at
    // most 2 hints, so a variadic parameter is hinted at most once, at its first argument.
    for(int i = 0; i < Math.min(callArguments.length, parameters.length); ++i) {
      PsiElement arg = callArguments[i];
      Parameter param = parameters[i];

      // A variadic parameter is hinted when any argument from its position on is unclear, even if
      // this one is clear.
      if (showForAll ||
          passByRef && param.isPassByRef() ||
          param.isVariadic() && hasUnclearExpressionStartingFrom(i, callArguments) ||
          shouldInlineParameterName(arg, param)) {

        descriptors.add(createInlayInfo(arg, param, showForAll, passByRef));
      }
    }

    return descriptors;
  }

  @NotNull
  private static InlayInfo createInlayInfo(@NotNull PsiElement callArgument, @NotNull Parameter methodParam,
                                         boolean showForAll, boolean passByRef) {
    String paramName = methodParam.getName();
    // In pass-by-reference mode, an argument already named like the parameter keeps only the
    // prefix. For example, a by-reference parameter x receiving an element named x gives just "&".
    if (passByRef && !showForAll && callArgument instanceof PhpNamedElement && paramName.equals(((PhpNamedElement)callArgument).getName())) {
      paramName = "";
    }

    // Example: a variadic by-reference parameter named args gives "&...args".
    String text = (methodParam.isPassByRef() ? ("&") : "") + (methodParam.isVariadic() ? "..." : "") + paramName;
    return new InlayInfo(text, callArgument.getTextRange().getStartOffset());
  }

  private static boolean shouldInlineParameterName(@NotNull PsiElement argument, @NotNull Parameter parameter) {
    if (parameter instanceof ConstantReference) {
      return false;
    }

    // By-reference parameters get hints only through the showForAll or passByRef flags in
    // buildDescriptors.
    if (parameter.isPassByRef()) {
      return false;
    }

    // A variable with the parameter's own name already says what it is, so it gets no hint.
    if (argument instanceof Variable && PhpLangUtil.equalsVariableNames(parameter.getName(), ((Variable)argument).getName())) {
      return false;
    }

    if (isUnclearExpression(argument)) {
      return true;
    }

    return false;
  }

  /**
   * Scans from index to the end, covering every argument that feeds a variadic parameter.
   */
  private static boolean hasUnclearExpressionStartingFrom(int index, PsiElement[] callArguments) {
    for(int i = index; i < callArguments.length; ++i) {
      PsiElement arg = callArguments[i];
      if (isUnclearExpression(arg)) {
        return true;
      }
    }

    return false;
  }

  private static boolean hasUnclearExpressions(@NotNull PsiElement[] arguments) {
    for (PsiElement argument : arguments) {
      if (isUnclearExpression(argument)) {
        return true;
      }
    }

    return false;
  }
}
