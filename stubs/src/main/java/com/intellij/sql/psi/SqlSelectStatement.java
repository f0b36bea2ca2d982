// Stand-in for the SQL plug-in's SqlSelectStatement: a SELECT statement and its query.
package com.intellij.sql.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface SqlSelectStatement extends PsiElement {
  @Nullable SqlQueryExpression getQueryExpression();
}
