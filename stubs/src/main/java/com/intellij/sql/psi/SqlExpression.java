// Stand-in for the SQL plug-in's SqlExpression: an SQL expression.
package com.intellij.sql.psi;

import com.intellij.psi.PsiElement;

public interface SqlExpression extends PsiElement {
}
