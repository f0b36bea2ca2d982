/*
 * Implements a PHP try statement. The guarded body is the first child Statement, and the catch
 * clauses are the children of CATCH element type. A declaration walk entering from outside looks
 * into the body first, then continues with StatementImpl's processing.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TryImpl extends StatementImpl implements Try {
    public TryImpl(ASTNode node) {
        super(node);
    }

    @Nullable
    public Statement getStatement() {
        return findChildByClass(Statement.class);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor)visitor).visitPhpTry(this);
        else visitor.visitElement(this);
    }

    public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement source) {
        // Only a walk from outside enters the body; one coming up from inside skips it. A false
        // result from the body stops the walk at once.
        if (lastParent == null) {
            Statement statement = getStatement();
            if (statement != null) {
                if (!statement.processDeclarations(processor, state, null, source)) return false;
            }
        }

        return super.processDeclarations(processor, state, lastParent, source);
    }

    @NotNull
    public Catch[] getCatchClauses() {
        // Catch clauses are matched by element type, in text order.
        final Catch[] cs = findChildrenByType(PhpElementTypes.CATCH, Catch.class);
        assert cs != null;
        return cs;
    }
}
