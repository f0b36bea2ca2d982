// Stand-in for the SQL plug-in's SqlLanguageDialectEx: an SQL dialect with its database family.
package com.intellij.sql.dialects;

public abstract class SqlLanguageDialectEx extends SqlLanguageDialect implements com.intellij.database.model.CasingProvider {
  protected SqlLanguageDialectEx(String id) {
    super(id);
  }
}
