/*
 * Implements the PSI node for a PHP expression, built either from a syntax-tree node or from a
 * typed stub. getValue treats the first PSI child as the expression's value. getType picks a type
 * by node kind. processDeclarations passes that value's declarations to a scope processor before
 * the inherited ones.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExpressionImpl extends PhpTypedElementImpl implements PhpExpression, PhpElementTypes {
    public PhpExpressionImpl(ASTNode node) {
        super(node);
    }

    protected PhpExpressionImpl(PhpTypedStub stub, @NotNull IStubElementType subStubKind ) {
        super(stub, subStubKind);
    }

    /**
     * Returns null both when there is no PSI child and when the first child is a
     * HASH_ARRAY_ELEMENT or ARRAY_VALUE node, so callers cannot tell these cases apart.
     */
    @Nullable
    public PhpPsiElement getValue() {
        PhpPsiElement firstChild = getFirstPsiChild();
        if (firstChild == null)
            return null;

        IElementType elementType = firstChild.getNode().getElementType();
        return elementType == HASH_ARRAY_ELEMENT || elementType == ARRAY_VALUE ? null : firstChild;
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor)visitor).visitPhpExpression(this);
        } else {
            visitor.visitElement(this);
        }
    }

    @NotNull
    public PhpType getType() {
        // A NUMBER node is typed from its numeric token: a FLOAT_LITERAL token such as 3.5 gives
        // FLOAT, any other token in tsNUMBERS, such as 42, gives INT.
        if (getNode().getElementType() == NUMBER) {
            PsiElement first = findChildByType(PhpTokenTypes.tsNUMBERS);
            IElementType number = first.getNode().getElementType();
            PhpType result = PhpTokenTypes.FLOAT_LITERAL.equals(number) ? PhpType.FLOAT : PhpType.INT;
            if (result != null) return result;
        }
        else if (getNode().getElementType() == CLOSURE) {
            PhpType result = PhpType.CALLABLE;
            if (result != null) return result;
        }
        else {
            // Expression kinds other than numbers and closures use the inherited typed-element
            // logic.
            PhpType result = super.getType();
            if (result != null) return result;
        }
        throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/PhpExpressionImpl.getType must not return null");
    }

    public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state,
                                       PsiElement lastParent, @NotNull PsiElement place) {

        final PsiElement value = getValue();
        // The value is skipped when the walk came up from it (lastParent), so that subtree is not
        // processed twice. It is entered with a null lastParent because the walk comes from above,
        // and a false result stops the whole walk.
        if (value != lastParent && value != null && !value.processDeclarations(processor, state, null, place)) {
            return false;
        }

        if (!super.processDeclarations(processor, state, lastParent, place)) {
            return false;
        }

        return true;
    }
}
