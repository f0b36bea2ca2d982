// Stand-in for the SQL plug-in's SqlPsiFacade: makes SQL PSI for a project.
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

  public SqlFile createROFile(SqlLanguageDialect dialect, CharSequence text) {
    return createROFile(dialect, text, null);
  }
}
