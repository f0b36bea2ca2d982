/*
 * Assignment to several targets at once, whose targets come back as a non-null list; because it
 * extends AssignmentExpression, checks for that type also match it.
 */
package com.jetbrains.php.lang.psi.elements;

import java.util.List;
import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.NotNull;

public interface MultiassignmentExpression extends AssignmentExpression {
    public @NotNull
    List<PhpPsiElement> getVariables();

    Condition<PsiElement> INSTANCEOF = element -> element instanceof MultiassignmentExpression;
}
