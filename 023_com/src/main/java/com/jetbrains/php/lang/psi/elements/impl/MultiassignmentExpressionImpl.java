/*
 * Models a PHP multi-assignment whose targets sit on the left of an `=` and whose assigned value
 * is whatever PHP element follows that `=` token. The targets are read in one of two ways. When
 * the first PSI child is an array creation expression, they come from its entries. Otherwise they
 * are this node's children that are variables, field references or array accesses. The
 * expression's type is reported as array regardless of the assigned value.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiassignmentExpressionImpl extends PhpLanguageConstructImpl implements MultiassignmentExpression {
    public MultiassignmentExpressionImpl(final ASTNode node) {
        super(node);
    }

    @Override
    @NotNull
    public List<PhpPsiElement> getVariables() {
        // Only the first PSI child is inspected, so an array literal anywhere else does not switch
        // to entry-based collection.
        var mayBeArray = getFirstPsiChild();
        if (mayBeArray instanceof ArrayCreationExpression) {
            List<PhpPsiElement> result = new ArrayList<>();
            // For a keyed entry such as `'k' => $v`, the value part `$v` is the target, and
            // entries with no value are skipped.
            for (ArrayHashElement element : ((ArrayCreationExpression) mayBeArray).getHashElements()) {
                var value = element.getValue_2();
                if (value != null) {
                    result.add(value);
                }
            }
            // Unkeyed ARRAY_VALUE children are appended after all keyed values, so for mixed
            // entries the list is not in source order: keyed targets come first.
            PhpPsiUtil.getChildren(mayBeArray, child -> PhpPsiUtil.isOfType(child, PhpElementTypes.ARRAY_VALUE))
                    .forEach(e -> result.add((PhpPsiElement) e));
            return result;
        }
        return PhpPsiUtil.getChildren(this, child ->
                child instanceof Variable ||
                        child instanceof FieldReference ||
                        child instanceof ArrayAccessExpression
        );
    }

    @Override
    @Nullable
    public PhpPsiElement getVariable() {
        // Always null for this construct; the targets are exposed only through getVariables.
        return null;
    }

    @Override
    public PhpPsiElement getValue_2() {
        // Returns null when no `=` token is a child; otherwise it returns the next PHP element
        // after it.
        PsiElement assignOperator = findChildByType(PhpTokenTypes.opASGN);
        if (assignOperator != null) {
            return PhpPsiElementImpl.findNextPhpPsiElement(assignOperator);
        }
        return null;
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor)visitor).visitPhpMultiassignmentExpression(this);
        } else {
            visitor.visitElement(this);
        }
    }

    @Override
    @NotNull
    public PhpType getType() {
        // A fixed array type, independent of the right-hand value.
        return PhpType.ARRAY;
    }
}
