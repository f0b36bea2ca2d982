/*
 * PSI node for a PHP new expression. It routes visitors and reads the instantiated class reference
 * and the constructor argument list from its children.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class NewExpressionImpl extends PhpExpressionImpl implements NewExpression {
    public NewExpressionImpl(ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpNewExpression(this);
        } else {
            visitor.visitElement(this);
        }
    }

    public ClassReference getClassReference() {
        // A class reference is returned only when it is the first PSI child. Any other first
        // child, such as a variable holding the class name, gives null.
        PhpPsiElement r = getFirstPsiChild();
        if (r instanceof ClassReference) return (ClassReference) r;

        return null;
    }

    public ParameterList getParameterList() {
        // Gives null when no ParameterList child exists.
        return (ParameterList) findChildByClass(ParameterList.class);
    }
}
