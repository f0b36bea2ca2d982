/*
 * Argument-taking statement that exposes a condition expression and a body statement, either of
 * which may be null; INSTANCEOF tests elements for this type.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.Nullable;

public interface ControlStatement extends StatementWithArgument {
    @Nullable
    PhpPsiElement getCondition();

    @Nullable
    Statement getStatement();

    Condition<PsiElement> INSTANCEOF = element -> element instanceof ControlStatement;
}
