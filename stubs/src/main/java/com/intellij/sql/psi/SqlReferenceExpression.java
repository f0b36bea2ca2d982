// Stand-in for the SQL plug-in's SqlReferenceExpression: a name that refers to a database object.
package com.intellij.sql.psi;

import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;

public interface SqlReferenceExpression extends SqlExpression {
  PsiPolyVariantReference getReference();

  SqlReferenceElementType getReferenceElementType();

  ResolveResult[] multiResolve(boolean incompleteCode);
}
