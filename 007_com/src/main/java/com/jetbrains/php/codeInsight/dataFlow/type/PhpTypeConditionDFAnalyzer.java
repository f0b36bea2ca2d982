/*
 * Narrows the type of an operand along a condition taken as true or false. performDFA recognises
 * instanceof and === checks, calls to is_* checker functions, and && or || chains. It passes the
 * operand and the found type to the subclass hooks. When a hook returns null, or the condition
 * fits none of these shapes, it falls back to the base analyzer.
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
     * Keys are all lowercase; the table is filled once in the static block and only read
     * afterwards.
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

    /**
     * The type an is_* checker function narrows its argument to, or null when the name is no such
     * checker.
     */
    @Nullable
    public static PhpType getTypeFromPrimitiveTypeChecker(@Nullable String name) {
        return name == null ? null : myPrimitiveTypeCheckerFunctions.get(name.toLowerCase());
    }

    @NotNull
    public static PhpType add(PhpType type, @Nullable PsiElement operand, boolean primitive) {
        if(operand != null && operand instanceof PhpTypedElement) {
            final PhpType add = ((PhpTypedElement)operand).getType();
            type.add(primitive ? add.filterPrimitives() : add);
        }
        return type;
    }

    @Override
    @NotNull
    public E performDFA(@Nullable final PsiElement condition, final boolean on) {
        if (condition instanceof BinaryExpression) {
            final BinaryExpression binExp = (BinaryExpression) condition;
            final IElementType operationType = binExp.getOperationType();
            // Only a true outcome is handled; a false instanceof or === goes to super.
            if (operationType == PhpTokenTypes.kwINSTANCEOF || operationType == PhpTokenTypes.opIDENTICAL) {
                if (on) {
                    final PsiElement rightOperand = binExp.getRightOperand();
                    if (rightOperand instanceof PhpTypedElement) {
                        final PsiElement leftOperand = binExp.getLeftOperand();
                        final boolean instanceOf = operationType == PhpTokenTypes.kwINSTANCEOF;

                        // instanceOf tells the subclass which of the two operators made the check.
                        E val = tryEvaluate(leftOperand, rightOperand, instanceOf);
                        if (val != null) {
                            return val;
                        }
                    }
                }
            }
            else if (PhpTokenTypes.tsAND_OPS.contains(operationType) || PhpTokenTypes.tsOR_OPS.contains(operationType)) {
                // Both operands hold when && is true or || is false, so their results are merged
                // with and(); the other cases fall through to super.
                if (PhpTokenTypes.tsAND_OPS.contains(operationType) == on) {
                    // E.g. `is_int($a) && $b instanceof Foo` taken as true yields $a as int and $b
                    // as Foo, merged by and().
                    E leftExpressionType = performDFA(binExp.getLeftOperand(), on);
                    E rightExpressionType = performDFA(binExp.getRightOperand(), on);
                    return and(leftExpressionType, rightExpressionType);
                }
            }
        }
        else if (condition instanceof MethodReference) {
            // method calls are never type checker functions
        }
        else if (condition instanceof FunctionReference) {
            FunctionReference ref = (FunctionReference) condition;
            String name = ref.getName();
            if (StringUtil.isNotEmpty(name)) {
                // Lowercasing the name lets IS_INT match is_int; a false outcome of a checker
                // falls through to super.
                PhpType returnType = myPrimitiveTypeCheckerFunctions.get(name.toLowerCase());
                if (returnType != null && on) {
                    final PsiElement[] parameters = ref.getParameters();
                    // Only the first argument is narrowed; a checker called with no arguments goes
                    // to super.
                    if (parameters.length > 0) {
                        final PsiElement parameter = parameters[0];
                        E val = tryEvaluate(parameter, returnType);
                        if (val != null) {
                            return val;
                        }
                    }
                }
            }
        }

        // Reached whenever no narrowing result was returned above.
        return super.performDFA(condition, on);
    }

    /**
     * Returning null means nothing was learned, and performDFA then falls back to super.
     */
    @Nullable
    abstract public E tryEvaluate(@Nullable PsiElement leftOperand, @NotNull PsiElement rightOperand, boolean instanceOf);

    /**
     * Used for checker calls, where the type comes from the table rather than from an operand.
     */
    @Nullable
    abstract public E tryEvaluate(@Nullable PsiElement operand, @NotNull PhpType type);
}
