/*
 * Represents a PHP array literal in the syntax tree. It hands itself to the PHP visitor, forwards
 * declaration lookup into its value, tells the bracket form apart from the other form, and
 * collects its key-value entries.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class ArrayCreationExpressionImpl extends PhpExpressionImpl implements ArrayCreationExpression {
    public ArrayCreationExpressionImpl(ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        // Visitors that are not PhpElementVisitor instances fall back to the generic visitElement,
        // so the PHP-specific hook only fires for PHP visitors.
        if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor) visitor).visitPhpArrayCreationExpression(this);
        else visitor.visitElement(this);
    }

    public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState substitutor, PsiElement lastParent, @NotNull PsiElement place) {
       PsiElement value = getValue();
       // The child the walk came up from (lastParent) is skipped so it is not searched twice.
       // Passing null below asks the value to process all of itself, and a false result stops the
       // whole walk.
       if (value != lastParent && value != null) {
          if (!value.processDeclarations(processor, substitutor, null, place)) return false;
       }
       return super.processDeclarations(processor, substitutor, lastParent, place);
    }

    @Override
    public boolean isShortSyntax() {
        final PsiElement firstChild = getFirstChild();
        // True when the first child is a left bracket token, as in [1, 2] rather than array(1, 2);
        // a node with no children yields false.
        return firstChild != null && PhpPsiUtil.isOfType(firstChild, PhpTokenTypes.chLBRACKET);
    }

    @NotNull
    @Override
    public PhpPsiElement[] getHashElements() {
        // The result is empty, not null, when the literal has no hash-element children.
        final PhpPsiElement[] elements = findChildrenByType(PhpElementTypes.HASH_ARRAY_ELEMENT, PhpPsiElement.class);
        return elements;
    }
}
