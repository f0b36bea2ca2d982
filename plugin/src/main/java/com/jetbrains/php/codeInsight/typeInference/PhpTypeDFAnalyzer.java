/*
 * Works out, from a condition expression and whether it evaluated true or false, a map from
 * variable names to the PHP type each variable must then have. Only two shapes are recognised
 * here: `$x instanceof SomeClass`, and a known type-check call such as is_int($x) whose first
 * argument is a plain variable. Each gives a one-entry map, and only for the true outcome. Every
 * other case goes to the superclass's performDFA. The and/or overrides merge two such maps through
 * PhpTypeInferenceUtil, and getEmpty supplies the neutral empty map.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.hash.HashMap;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTypeDFAnalyzer extends PhpConditionDFAnalyzer<Map<CharSequence, PhpType>> {
  /**
   * Shared analyzer. The constructor is private, so this is the only instance this class creates.
   */
  public static PhpTypeDFAnalyzer INSTANCE = new PhpTypeDFAnalyzer();
  /**
   * Keys are lowercase PHP function names, and the lookup lowercases the called name, so
   * IS_INT($x) matches too. Aliases share a type: is_double, is_float and is_real all map to
   * FLOAT.
   */
  private static final Map<String, PhpType> myPrimitiveTypeCheckerFunctions = new HashMap<String, PhpType>();

  static {
    myPrimitiveTypeCheckerFunctions.put("is_array", PhpType.ARRAY);
    myPrimitiveTypeCheckerFunctions.put("is_bool", PhpType.BOOLEAN);
    myPrimitiveTypeCheckerFunctions.put("is_callable", PhpType.CALLABLE);
    myPrimitiveTypeCheckerFunctions.put("is_double", PhpType.FLOAT);
    myPrimitiveTypeCheckerFunctions.put("is_float", PhpType.FLOAT);
    myPrimitiveTypeCheckerFunctions.put("is_int", PhpType.INT);
    myPrimitiveTypeCheckerFunctions.put("is_integer", PhpType.INT);
    myPrimitiveTypeCheckerFunctions.put("is_long", PhpType.INT);
    myPrimitiveTypeCheckerFunctions.put("is_null", PhpType.NULL);
    myPrimitiveTypeCheckerFunctions.put("is_numeric", PhpType.NUMERIC);
    myPrimitiveTypeCheckerFunctions.put("is_object", PhpType.OBJECT);
    myPrimitiveTypeCheckerFunctions.put("is_real", PhpType.FLOAT);
    myPrimitiveTypeCheckerFunctions.put("is_resource", PhpType.RESOURCE);
    myPrimitiveTypeCheckerFunctions.put("is_scalar", PhpType.SCALAR);
    myPrimitiveTypeCheckerFunctions.put("is_string", PhpType.STRING);
  }

  private PhpTypeDFAnalyzer() {}

  /**
   * Tries instanceof first, then function calls. When a recognised case does not apply (wrong
   * operand kind, empty name, false result), control falls through to the superclass. For example,
   * `$a instanceof Foo` with result true yields {name of $a -> type built from the Foo reference},
   * while the same condition with result false falls through.
   */
  @Override
  @NotNull
  public Map<CharSequence, PhpType> performDFA(@Nullable PsiElement condition, boolean result) {
    if (condition instanceof BinaryExpression) {
      BinaryExpression binaryExpression = (BinaryExpression)condition;
      PsiElement operation = binaryExpression.getOperation();
      // The operation element can be null. Any operator other than instanceof is left to the
      // superclass.
      if (operation != null && PhpPsiUtil.isOfType(operation, PhpTokenTypes.kwINSTANCEOF)) {
        PsiElement operand = binaryExpression.getLeftOperand();
        if (operand instanceof Variable) {
          Variable variable = (Variable)operand;
          CharSequence variableName = variable.getNameCS();
          // Variables whose name is empty get no entry and fall through.
          if (!StringUtil.isEmpty(variableName)) {
            PsiElement rightOperand = binaryExpression.getRightOperand();
            // Only the true outcome narrows the type. A false outcome, or a right side that is not
            // a class reference, falls through.
            if (rightOperand instanceof ClassReference && result) {
              Map<CharSequence, PhpType> map = new HashMap<CharSequence, PhpType>();
              // The type is built from the class reference element itself rather than from a
              // resolved class.
              map.put(variableName, new PhpType().add(rightOperand));
              if (map != null) {
                return map;
              }
            }
          }
        }
      }
    }
    else if (condition instanceof MethodReference) {
      // method calls are never treated as type checker functions
    }
    else if (condition instanceof FunctionReference) {
      FunctionReference functionReference = (FunctionReference)condition;
      String functionName = functionReference.getName();
      if (StringUtil.isNotEmpty(functionName)) {
        // A name missing from the table, such as strlen, yields null and falls through.
        PhpType phpType = myPrimitiveTypeCheckerFunctions.get(functionName.toLowerCase());
        if (phpType != null) {
          ParameterList parameterList = functionReference.getParameterList();
          if (parameterList != null) {
            PsiElement[] parameters = parameterList.getParameters();
            // Only the first argument is inspected, and it must be a plain Variable.
            // is_int($obj->p) therefore adds nothing here.
            if (parameters.length > 0) {
              PsiElement parameter = parameters[0];
              if (parameter instanceof Variable) {
                Variable variable = (Variable)parameter;
                CharSequence variableName = variable.getNameCS();
                if (!StringUtil.isEmpty(variableName)) {
                  // For example, is_string($s) evaluated true gives {name of $s -> STRING}.
                  // Evaluated false, it falls through.
                  if (result) {
                    Map<CharSequence, PhpType> map = new HashMap<CharSequence, PhpType>();
                    map.put(variableName, phpType);

                    if (map != null) {
                      return map;
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    // Falls back to the base analyzer for every condition not matched above, and returns its
    // result when it is non-null.
    Map map = super.performDFA(condition, result);
    if (map != null) {
      return map;
    }
    throw new IllegalStateException("@NotNull method com/jetbrains/php/codeInsight/typeInference/PhpTypeDFAnalyzer.performDFA must not return null");
  }

  /**
   * Conjunction of two branch maps, computed entirely by PhpTypeInferenceUtil.and. A null argument
   * raises IllegalArgumentException, and a null result raises IllegalStateException.
   */
  @Override
  @NotNull
  public Map<CharSequence, PhpType> and(@NotNull Map<CharSequence, PhpType> leftOperand, @NotNull Map<CharSequence, PhpType> rightOperand) {
    if (leftOperand == null) {
      throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/codeInsight/typeInference/PhpTypeDFAnalyzer.and must not be null");
    }
    if (rightOperand == null) {
      throw new IllegalArgumentException("Argument 1 for @NotNull parameter of com/jetbrains/php/codeInsight/typeInference/PhpTypeDFAnalyzer.and must not be null");
    }
    Map map = PhpTypeInferenceUtil.and(leftOperand, rightOperand);
    if (map == null) {
      throw new IllegalStateException("@NotNull method com/jetbrains/php/codeInsight/typeInference/PhpTypeDFAnalyzer.and must not return null");
    }
    return map;
  }

  /**
   * Disjunction of two branch maps, delegated to PhpTypeInferenceUtil.or, with the same null
   * checks as the and method.
   */
  @Override
  @NotNull
  public Map<CharSequence, PhpType> or(@NotNull Map<CharSequence, PhpType> leftOperand, @NotNull Map<CharSequence, PhpType> rightOperand) {
    if (leftOperand == null) {
      throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/codeInsight/typeInference/PhpTypeDFAnalyzer.or must not be null");
    }
    if (rightOperand == null) {
      throw new IllegalArgumentException("Argument 1 for @NotNull parameter of com/jetbrains/php/codeInsight/typeInference/PhpTypeDFAnalyzer.or must not be null");
    }
    Map map = PhpTypeInferenceUtil.or(leftOperand, rightOperand);
    if (map == null) {
      throw new IllegalStateException("@NotNull method com/jetbrains/php/codeInsight/typeInference/PhpTypeDFAnalyzer.or must not return null");
    }
    return map;
  }

  /**
   * Returns the shared immutable empty map from Collections. Callers must copy it before adding
   * entries, because a put on it throws UnsupportedOperationException.
   */
  @Override
  protected Map<CharSequence, PhpType> getEmpty() {
    return Collections.emptyMap();
  }
}
