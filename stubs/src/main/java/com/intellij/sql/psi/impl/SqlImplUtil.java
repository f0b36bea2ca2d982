// Stand-in for the SQL plug-in's SqlImplUtil: the dialect an SQL element is written in.
package com.intellij.sql.psi.impl;

import com.intellij.psi.PsiElement;
import com.intellij.sql.dialects.SqlLanguageDialectEx;

public final class SqlImplUtil {
  private SqlImplUtil() {
  }

  public static SqlLanguageDialectEx getSqlDialectSafe(PsiElement element) {
    return element.getLanguage() instanceof SqlLanguageDialectEx ? (SqlLanguageDialectEx)element.getLanguage() : null;
  }

  public static com.intellij.psi.SyntaxTraverser<PsiElement> sqlTraverser(PsiElement root) {
    return com.intellij.psi.SyntaxTraverser.psiTraverser(root);
  }
}
