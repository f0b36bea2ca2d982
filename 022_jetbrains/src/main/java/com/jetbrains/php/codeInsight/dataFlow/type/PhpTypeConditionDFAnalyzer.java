/*
 * Derives a result of type E from a PHP condition and whether it held. When it held, an instanceof
 * or === comparison, or a call to one of the is_* checker functions, goes to the abstract
 * tryEvaluate methods that subclasses supply. Conditions joined by a logical AND or OR operator
 * are split, and the analysed halves are merged with and(). Anything left unresolved, including a
 * false instanceof, === or is_* test, goes to the inherited performDFA.
 */
package com.jetbrains.php.codeInsight.dataFlow.type;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.hash.HashMap;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpTypeConditionDFAnalyzer<E> extends PhpConditionDFAnalyzer<E> {
    /**
     * Maps lower-cased is_* function names to the type a true call proves for its argument, and
     * aliases share one type, so is_integer and is_long both give INT. The static block fills it
     * once and it is only read afterwards. Keys must stay lower case because lookups lower-case
     * the called name.
     */
    private static final Map<String, PhpType> myPrimitiveTypeCheckerFunctions = new HashMap<>();

    static {
        myPrimitiveTypeCheckerFunctions.put("is_array", PhpType.ARRAY);
        myPrimitiveTypeCheckerFunctions.put("is_bool", PhpType.BOOLEAN);
        myPrimitiveTypeCheckerFunctions.put("is_callable", PhpType.CALLABLE);
        myPrimitiveTypeCheckerFunctions.put("is_double", PhpType.FLOAT);
        myPrimitiveTypeCheckerFunctions.put("is_float", PhpType.FLOAT);
        myPrimitiveTypeCheckerFunctions.put("is_int", PhpType.INT);
        myPrimitiveTypeCheckerFunctions.put("is_integer", PhpType.INT);
        myPrimitiveTypeCheckerFunctions.put("is_long", PhpType.INT);
        myPrimitiveTypeCheckerFunctions.put("is_numeric", PhpType.NUMERIC);
        myPrimitiveTypeCheckerFunctions.put("is_real", PhpType.FLOAT);
        myPrimitiveTypeCheckerFunctions.put("is_resource", PhpType.RESOURCE);
        myPrimitiveTypeCheckerFunctions.put("is_scalar", PhpType.SCALAR);
        myPrimitiveTypeCheckerFunctions.put("is_string", PhpType.STRING);
    }

    @Override
    @NotNull
    public E performDFA(@Nullable PsiElement condition, boolean result) {
        if (condition instanceof BinaryExpression) {
            BinaryExpression binaryExpression = (BinaryExpression) condition;
            IElementType type = binaryExpression.getOperationType();
            // Only the true branch of these two operators is handled; a false result skips
            // straight to the superclass.
            if (type == PhpTokenTypes.kwINSTANCEOF || type == PhpTokenTypes.opIDENTICAL) {
                if (result) {
                    PsiElement rightOperand = binaryExpression.getRightOperand();
                    if (rightOperand instanceof PhpTypedElement) {
                        PsiElement leftOperand = binaryExpression.getLeftOperand();
                        // filterPrimitives is true only for instanceof and false for ===; what the
                        // flag filters out is left to the subclass's tryEvaluate.
                        boolean filterPrimitives = type == PhpTokenTypes.kwINSTANCEOF;
                        E eval = tryEvaluate(leftOperand, rightOperand, filterPrimitives);
                        if (eval != null) {
                            return eval;
                        }
                    }
                }
            } else if (PhpTokenTypes.tsAND_OPS.contains(type) || PhpTokenTypes.tsOR_OPS.contains(type)) {
                // Both operands get the caller's result flag, and recursion handles nesting: ($a
                // instanceof A && is_string($b)) runs the instanceof path and the is_string path
                // before and() merges the two results.
                E left = performDFA(binaryExpression.getLeftOperand(), result);
                E right = performDFA(binaryExpression.getRightOperand(), result);
                return and(left, right);
            }
        } else if (condition instanceof MethodReference) {
            // method calls are left to the default handling
        } else if (condition instanceof FunctionReference) {
            // Method calls never reach this branch because the MethodReference test above catches
            // them first, so $obj->is_string($x) gets no type from the map.
            FunctionReference functionReference = (FunctionReference) condition;
            String functionName = functionReference.getName();
            if (StringUtil.isNotEmpty(functionName)) {
                // The lookup ignores case: IS_STRING($x) becomes is_string and yields STRING,
                // while an unlisted name such as is_object yields null and falls through.
                PhpType phpType = myPrimitiveTypeCheckerFunctions.get(functionName.toLowerCase());
                if (phpType != null) {
                    if (result) {
                        PsiElement[] parameters = functionReference.getParameters();
                        if (parameters.length > 0) {
                            PsiElement parameter = parameters[0];
                            E eval = tryEvaluate(parameter, phpType);
                            if (eval != null) {
                                return eval;
                            }
                        }
                    }
                }
            }
        }
        return super.performDFA(condition, result);
    }

    @Nullable
    public abstract E tryEvaluate(@Nullable PsiElement leftOperand,
                                  @NotNull PsiElement rightOperand,
                                  boolean filterPrimitives);

    @Nullable
    public abstract E tryEvaluate(@Nullable PsiElement leftOperand,
                                  @NotNull PhpType type);
}
