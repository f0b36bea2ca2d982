// Stand-in for the SQL plug-in's SqlPsiElementFactory: builds SQL PSI from text; without an SQL parser it builds nothing.
package com.intellij.sql.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.sql.dialects.SqlLanguageDialect;
import com.intellij.sql.psi.SqlExpression;
import com.intellij.sql.psi.SqlReferenceElementType;
import com.intellij.sql.psi.SqlReferenceExpression;

/**
 * Every method here returns null for any text, whereas the SQL plug-in's factory parses it into
 * PSI.
 */
public final class SqlPsiElementFactory {
  private SqlPsiElementFactory() {
  }

  public static com.intellij.sql.psi.SqlFile createROFileFromText(CharSequence text, SqlLanguageDialect dialect, Project project,
                                                                 com.intellij.lang.Language hostLanguage) {
    return null;
  }

  public static SqlExpression createExpressionFromText(String text, SqlLanguageDialect dialect, Project project, PsiElement context) {
    return null;
  }

  public static SqlReferenceExpression createReferenceFromText(String text, SqlLanguageDialect dialect, SqlReferenceElementType type,
                                                               PsiElement context) {
    return null;
  }
}
