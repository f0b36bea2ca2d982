/*
 * Decides whether a PHP PSI expression may serve as a field default value or as a constant value,
 * by walking it with an anonymous PhpElementVisitor that clears a shared Ref flag when it meets a
 * node it does not accept. Each check starts out allowed. Both visitors accept constant
 * references, class constant references, string literals without children, NUMBER expressions, and
 * a unary plus or minus applied directly to a number. The field-default visitor also descends into
 * array creation expressions and their hash elements, keys and values. The class-constant and
 * namespace-constant checks delegate to the constant check.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpCodeValidationUtil {
    /**
     * The private constructor means the class is never instantiated; its methods are all static.
     */
    private PhpCodeValidationUtil() {
    }

    public static boolean isAllowedAsFieldDefaultValue(@NotNull PsiElement expression) {
        // A Ref is used because the anonymous visitor cannot assign a captured local. It starts
        // true, so nodes the visitor ignores leave the result unchanged, and nothing ever sets it
        // back to true once it is false.
        final Ref<Boolean> isAllowed = new Ref<>(true);
        expression.accept(new PhpElementVisitor() {
            @Override
            public void visitPhpConstantReference(ConstantReference reference) {
            }

            @Override
            public void visitPhpClassConstantReference(ClassConstantReference constantReference) {
            }

            @Override
            public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
                // if expression contains variables - expression.getChildren() will not be empty
                if (expression.getChildren().length != 0) {
                    // For example, a literal with an embedded variable is rejected, while a plain
                    // literal with no children keeps the flag unchanged.
                    isAllowed.set(false);
                }
            }

            @Override
            public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
                // Visits each child so every part of the array is checked. For example, array('a'
                // => -1) passes through hash element, key and value nodes down to a child-free
                // string literal and a unary minus over a number.
                expression.acceptChildren(this);
            }

            @Override
            public void visitPhpExpression(PhpExpression expression) {
                final IElementType expressionType = expression.getNode().getElementType();
                // NUMBER nodes return here without further checks. Any other expression is handed
                // to the superclass default, which decides how it is dispatched.
                if (!PhpElementTypes.NUMBER.equals(expressionType)) {
                    super.visitPhpExpression(expression);
                }
            }

            @Override
            public void visitPhpUnaryExpression(UnaryExpression expr) {
                final PsiElement operation = expr.getOperation();
                if (operation != null) {
                    final IElementType operationType = operation.getNode().getElementType();
                    // For example, -5 or +3 returns early and is accepted. A null operation, any
                    // other operator such as logical not, or a sign whose operand is not a number
                    // all fall through and reject.
                    if (PhpTokenTypes.opMINUS.equals(operationType) || PhpTokenTypes.opPLUS.equals(operationType)) {
                        final PhpPsiElement firstPsiChild = expr.getFirstPsiChild();
                        if (firstPsiChild != null) {
                            final IElementType firstPsiChildType = firstPsiChild.getNode().getElementType();
                            if (PhpElementTypes.NUMBER.equals(firstPsiChildType)) {
                                return;
                            }
                        }
                    }
                }
                isAllowed.set(false);
            }

            @Override
            public void visitPhpElement(PhpPsiElement element) {
                IElementType elementType = element.getNode().getElementType();
                // Hash elements, keys and values act only as containers and are looked through.
                // Any other PhpPsiElement that reaches this default rejects the whole expression.
                if (PhpElementTypes.HASH_ARRAY_ELEMENT.equals(elementType) ||
                        PhpElementTypes.ARRAY_KEY.equals(elementType) ||
                        PhpElementTypes.ARRAY_VALUE.equals(elementType)) {
                    element.acceptChildren(this);
                }
                else {
                    isAllowed.set(false);
                }
            }
        });
        return isAllowed.get();
    }

    public static boolean isAllowedAsConstantValue(@NotNull PsiElement expression) {
        final Ref<Boolean> isAllowed = new Ref<>(true);
        expression.accept(new PhpElementVisitor() {
            @Override
            public void visitPhpConstantReference(ConstantReference reference) {
            }

            @Override
            public void visitPhpClassConstantReference(ClassConstantReference constantReference) {
            }

            @Override
            public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
                // if expression contains variables - expression.getChildren() will not be empty
                if (expression.getChildren().length != 0) {
                    isAllowed.set(false);
                }
            }

            @Override
            public void visitPhpExpression(PhpExpression expression) {
                final IElementType expressionType = expression.getNode().getElementType();
                if (!PhpElementTypes.NUMBER.equals(expressionType)) {
                    super.visitPhpExpression(expression);
                }
            }

            @Override
            public void visitPhpElement(PhpPsiElement element) {
                // The constant visitor has no array or container cases, so any PHP element that
                // reaches this default rejects the expression.
                isAllowed.set(false);
            }

            @Override
            public void visitPhpUnaryExpression(UnaryExpression expr) {
                final PsiElement operation = expr.getOperation();
                if (operation != null) {
                    final IElementType operationType = operation.getNode().getElementType();
                    if (PhpTokenTypes.opMINUS.equals(operationType) || PhpTokenTypes.opPLUS.equals(operationType)) {
                        final PhpPsiElement firstPsiChild = expr.getFirstPsiChild();
                        if (firstPsiChild != null) {
                            final IElementType firstPsiChildType = firstPsiChild.getNode().getElementType();
                            if (PhpElementTypes.NUMBER.equals(firstPsiChildType)) {
                                return;
                            }
                        }
                    }
                }
                isAllowed.set(false);
            }
        });

        return isAllowed.get();
    }

    public static boolean isAllowedAsClassConstantValue(@NotNull PsiElement expression) {
        // Class constants are checked by exactly the same rule as plain constants.
        return isAllowedAsConstantValue(expression);
    }

    public static boolean isAllowedAsNamespaceConstantValue(@NotNull PsiElement expression) {
        // Namespace constants are also checked by the plain constant rule, so any change to
        // isAllowedAsConstantValue affects all three entry points.
        return isAllowedAsConstantValue(expression);
    }
}
