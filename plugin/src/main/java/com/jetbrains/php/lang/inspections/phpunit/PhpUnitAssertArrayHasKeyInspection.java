/*
 * Reports assertTrue or assertFalse calls in test classes whose first argument is a call to the
 * global array_key_exists, optionally under a logical not, and offers assertArrayHasKey or
 * assertArrayNotHasKey instead. The visitor filters by name and context, then finds the argument
 * bound to the first parameter, which may be passed by name. getNewMethodName unwraps a not,
 * checks what the call resolves to and picks the target from the original assertion and the
 * negation. The quick fix swaps that argument for a copy of array_key_exists's own argument list.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.PhpUnitReplaceAssertMethodReferenceQuickFix;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitAssertArrayHasKeyInspection extends PhpInspection {

  private static final String ASSERT_ARRAY_HAS_KEY = "assertArrayHasKey";
  private static final String ASSERT_ARRAY_NOT_HAS_KEY = "assertArrayNotHasKey";

  private static final String ASSERT_TRUE = "assertTrue";
  private static final String ASSERT_FALSE = "assertFalse";


  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        String methodName = reference.getName();
        // The name test runs first, so unrelated method calls are dropped before the more costly
        // context checks.
        if (methodName == null ||
            !StringUtil.equalsIgnoreCase(methodName, ASSERT_TRUE) && !StringUtil.equalsIgnoreCase(methodName, ASSERT_FALSE) ||
            !PhpUnitAssertUtil.isInsideTestClass(reference) ||
            !PhpUnitAssertUtil.isImplementedInPhpUnitAssertClass(reference)) {
          return;
        }
        // Index 0 is the condition parameter, found even when it is passed by name.
        PsiElement argumentMappedToFirstParam = findArgumentWithMappedParamIndex(reference, 0);
        if (argumentMappedToFirstParam == null) {
          return;
        }
        // A null result means the argument is not an array_key_exists call in a supported form, so
        // nothing is reported.
        String newMethodName = getNewMethodName(argumentMappedToFirstParam, methodName);
        if (newMethodName == null) {
          return;
        }
        String description = PhpBundle.message("inspection.phpunit.asserts.array.has.key.can.be.used.instead", newMethodName);
        // The problem is anchored on the method-name token rather than the whole call.
        PsiElement methodIdentifier = PhpPsiUtil.getChildOfType(reference, PhpTokenTypes.IDENTIFIER);
        if (methodIdentifier == null) {
          return;
        }
        // The current argument count is passed so the fix can rebuild the call with the same
        // number of arguments.
        holder.registerProblem(methodIdentifier, description,
                               new LocalQuickFix[]{new PhpUnitAssertArrayHasKeyQuickFix(newMethodName, reference.getParameters().length)});
      }
    };
  }

  // Returns the argument bound to the parameter at paramIndex, taking named arguments into account.
  static PsiElement findArgumentWithMappedParamIndex(MethodReference reference, int paramIndex) {
    List<PsiElement> arguments = Arrays.asList(reference.getParameters());
    // With no named arguments the position is the parameter index. For (cond, msg), index 0 gives
    // cond, and index 2 gives null.
    if (arguments.stream().allMatch(argument -> ParameterListImpl.getNameIdentifier(argument) == null)) {
      return paramIndex < arguments.size() ? arguments.get(paramIndex) : null;
    }
    // With named arguments each resolved declaration is tried in turn. The first argument that
    // maps onto parameter paramIndex wins, and null is returned if none does.
    Collection<Function> functions = PhpAnnotatorVisitor.resolveFunctions(reference);
    for (Function function : functions) {
      List<Parameter> parameters = Arrays.asList(function.getParameters());
      for (int i = 0; i < arguments.size(); i++) {
        Parameter param = PhpParamsInspection.getMappedParam(arguments, parameters, i);
        if (param != null && parameters.indexOf(param) == paramIndex) {
          return arguments.get(i);
        }
      }
    }
    return null;
  }

  @Nullable
  private static String getNewMethodName(@NotNull PsiElement firstParameter, @NotNull String originalName) {
    // Only a unary expression whose operator is a logical not is unwrapped; a plain call is passed
    // on with hasLogicalNot false.
    if (firstParameter instanceof UnaryExpression) {
      FunctionReference functionReference = getFunctionReferenceFromUnaryExpression((UnaryExpression)firstParameter);
      return getNewMethodName(functionReference, originalName, true);
    }
    FunctionReference functionReference = ObjectUtils.tryCast(firstParameter, FunctionReference.class);
    return getNewMethodName(functionReference, originalName, false);
  }

  @Nullable
  private static String getNewMethodName(@Nullable FunctionReference functionReference,
                                         @NotNull String originalName,
                                         boolean hasLogicalNot) {
    if (functionReference == null || !isStandardArrayKeyExistsFunction(functionReference)) {
      return null;
    }
    // The negation flips the assertion. assertTrue(array_key_exists(...)) and
    // assertFalse(!array_key_exists(...)) give assertArrayHasKey, while
    // assertFalse(array_key_exists(...)) and assertTrue(!array_key_exists(...)) give
    // assertArrayNotHasKey.
    if (StringUtil.equalsIgnoreCase(originalName, ASSERT_TRUE) && !hasLogicalNot ||
        StringUtil.equalsIgnoreCase(originalName, ASSERT_FALSE) && hasLogicalNot) {
      return ASSERT_ARRAY_HAS_KEY;
    }
    return ASSERT_ARRAY_NOT_HAS_KEY;
  }

  @Nullable
  private static FunctionReference getFunctionReferenceFromUnaryExpression(@NotNull UnaryExpression unaryExpression) {
    // Other unary operators yield null, so such arguments are never reported.
    if (!PhpPsiUtil.isOfType(unaryExpression.getOperation(), PhpTokenTypes.opNOT)) {
      return null;
    }
    return ObjectUtils.tryCast(unaryExpression.getValue(), FunctionReference.class);
  }

  private static boolean isStandardArrayKeyExistsFunction(@NotNull FunctionReference functionReference) {
    Function resolvedFunction = ObjectUtils.tryCast(functionReference.resolve(), Function.class);
    // The fully qualified name is compared, so a same-named function declared in another namespace
    // does not match.
    return resolvedFunction != null && StringUtil.equalsIgnoreCase(resolvedFunction.getFQN(), "\\array_key_exists");
  }

  /**
   * Rebuilds the call under the new name, replacing the first argument with the key and array
   * arguments of the array_key_exists call.
   */
  private static final class PhpUnitAssertArrayHasKeyQuickFix extends PhpUnitReplaceAssertMethodReferenceQuickFix {
    private PhpUnitAssertArrayHasKeyQuickFix(@NotNull String newMethodName, int parametersNumber) {
      super(newMethodName, parametersNumber);
    }

    @Override
    protected PsiElement @Nullable [] createNewParameters(PsiElement @NotNull [] parameters) {
      PsiElement[] newParametersArray = super.createNewParameters(parameters);
      // The base fix may decline, and then so does this one.
      if (newParametersArray == null) return null;
      // The first element is unwrapped the same way the visitor did, so a leading not is discarded
      // along with the call.
      PsiElement firstParameter = newParametersArray[0];
      FunctionReference functionReference;
      if (firstParameter instanceof UnaryExpression) {
        functionReference = getFunctionReferenceFromUnaryExpression((UnaryExpression)firstParameter);
      }
      else {
        functionReference = ObjectUtils.tryCast(firstParameter, FunctionReference.class);
      }
      if (functionReference == null) return null;
      ParameterList functionReferenceParameterList = functionReference.getParameterList();
      if (functionReferenceParameterList == null) {
        return null;
      }
      // The list is copied so that removing name identifiers alters only the new arguments and not
      // the call still in the tree.
      functionReferenceParameterList = (ParameterList)functionReferenceParameterList.copy();
      dropNameIdentifiers(functionReferenceParameterList);
      newParametersArray[0] = functionReferenceParameterList;
      return newParametersArray;
    }
  }
}
