/*
 * Represents a PHP `new` expression, exposing its class reference and its argument list. Both are
 * found through the first PSI child. When that child is a class reference it names the class. When
 * it is a class declaration, the argument list is searched inside that declaration instead of
 * inside this expression. With no list found, the arguments are reported as an empty array.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class NewExpressionImpl extends PhpExpressionImpl implements NewExpression {

    public NewExpressionImpl(final ASTNode node) {
        super(node);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor)visitor).visitPhpNewExpression(this);
        }
        else {
            visitor.visitElement(this);
        }
    }

    @Override
    public ClassReference getClassReference() {
        PhpPsiElement aClass = getFirstPsiChild();
        // Null when the first child is any element other than a class reference.
        return aClass instanceof ClassReference ? (ClassReference) aClass : null;
    }

    @Override
    public ParameterList getParameterList() {
        PhpPsiElement aClass = getFirstPsiChild();
        // Chooses where to look for the ParameterList: inside the first child when it is a
        // PhpClass, otherwise among this expression's own children. The result may be null.
        return (ParameterList) PhpPsiUtil.getChildByCondition(aClass instanceof PhpClass ? aClass : this, ParameterList.INSTANCEOF);
    }

    @Override
    @NotNull
    public PsiElement[] getParameters() {
        ParameterList parameterList = getParameterList();
        // No argument list gives the shared empty array, so callers never receive null.
        return parameterList != null ? parameterList.getParameters() : PsiElement.EMPTY_ARRAY;
    }
}
