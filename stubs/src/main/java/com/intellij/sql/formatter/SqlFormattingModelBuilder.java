// Stand-in for the SQL plug-in's SqlFormattingModelBuilder: formatting models of SQL text; the stand-in has no SQL formatter.
package com.intellij.sql.formatter;

import com.intellij.database.util.TextWithRanges;
import com.intellij.formatting.FormattingModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.sql.dialects.SqlLanguageDialect;

public final class SqlFormattingModelBuilder {
  private SqlFormattingModelBuilder() {
  }

  /**
   * Both builders throw UnsupportedOperationException in this stub, whatever their arguments,
   * unlike the SQL plug-in, which builds a formatting model for the text.
   */
  public static FormattingModel createDocumentFormattingModel(Project project, SqlLanguageDialect dialect, CodeStyleSettings settings,
                                                              TextWithRanges text) {
    throw new UnsupportedOperationException("SQL formatting needs the SQL plug-in");
  }

  public static FormattingModel createModel(Project project, SqlLanguageDialect dialect, CodeStyleSettings settings, CharSequence text,
                                            Document document) {
    throw new UnsupportedOperationException("SQL formatting needs the SQL plug-in");
  }
}
