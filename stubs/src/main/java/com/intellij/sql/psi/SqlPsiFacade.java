// Stand-in for the SQL plug-in's SqlPsiFacade: makes SQL PSI for a project; what an implementation does not provide is unsupported.
package com.intellij.sql.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.sql.dialects.SqlLanguageDialect;

public abstract class SqlPsiFacade {
  public static SqlPsiFacade getInstance(Project project) {
    return project.getService(SqlPsiFacade.class);
  }

  public abstract SqlExecutionFlowAnalyzer<PsiElement> getExecutionFlowAnalyzer();

  public abstract SqlFile createROFile(SqlLanguageDialect dialect, CharSequence text, Language hostLanguage);

  /**
   * Each non-abstract method from here to createROFile throws UnsupportedOperationException unless
   * a subclass overrides it. In the SQL plug-in these calls do their work: they map the file's
   * dialect, build a script model, format, and make code fragments.
   */
  public void setDialectMapping(com.intellij.openapi.vfs.VirtualFile file, SqlLanguageDialect dialect) {
    throw new UnsupportedOperationException();
  }

  public com.intellij.sql.script.SqlScriptModel createScriptModel(com.intellij.psi.PsiFile file) {
    throw new UnsupportedOperationException();
  }

  public CharSequence format(Project project, SqlLanguageDialect dialect, com.intellij.database.util.TextWithRanges textWithRanges) {
    throw new UnsupportedOperationException();
  }

  public void format(Project project, SqlLanguageDialect dialect, com.intellij.openapi.editor.Document document) {
    throw new UnsupportedOperationException();
  }

  public com.intellij.psi.PsiCodeFragment createEvaluableExpressionFragment(Language dialect, com.intellij.database.psi.DbDataSource dataSource,
                                                                                     com.intellij.database.vfs.SearchPath searchPath, String text) {
    throw new UnsupportedOperationException();
  }

  public com.intellij.psi.PsiCodeFragment createTypeElementFragment(Language dialect, com.intellij.database.psi.DbDataSource dataSource,
                                                                             com.intellij.database.vfs.SearchPath searchPath, String text) {
    throw new UnsupportedOperationException();
  }

  public com.intellij.psi.PsiCodeFragment createExpressionFragment(Language dialect, com.intellij.database.psi.DbDataSource dataSource,
                                                                            com.intellij.database.vfs.SearchPath searchPath, String text) {
    throw new UnsupportedOperationException();
  }

  public com.intellij.psi.PsiCodeFragment createExpressionFragment(Language dialect, com.intellij.database.psi.DbDataSource dataSource,
                                                                            com.intellij.database.vfs.SearchPath searchPath, String text,
                                                                            String contextQuery) {
    throw new UnsupportedOperationException();
  }

  public SqlFile createROFile(SqlLanguageDialect dialect, CharSequence text) {
    return createROFile(dialect, text, null);
  }
}
