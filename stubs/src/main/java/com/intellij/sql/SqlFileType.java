// Stand-in for the SQL plug-in's SqlFileType: the file type of .sql files.
package com.intellij.sql;

import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.sql.psi.SqlLanguage;

import javax.swing.Icon;

public final class SqlFileType extends LanguageFileType {
  public static final SqlFileType INSTANCE = new SqlFileType();

  private SqlFileType() {
    super(SqlLanguage.INSTANCE);
  }

  @Override public String getName() { return "SQL"; }
  @Override public String getDescription() { return "SQL"; }
  @Override public String getDefaultExtension() { return "sql"; }
  @Override public Icon getIcon() { return null; }
}
