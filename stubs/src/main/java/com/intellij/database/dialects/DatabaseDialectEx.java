// Stand-in for the database plug-in's DatabaseDialectEx: how one server writes the statements the plug-in generates.
package com.intellij.database.dialects;

import com.intellij.database.model.DasTable;
import com.intellij.database.util.DdlBuilder;

public interface DatabaseDialectEx extends com.intellij.database.model.CasingProvider {
  /** Reads a server version from its version text. */
  interface VersionParser {
    com.intellij.openapi.util.Version parse(String text);
  }

  String getDisplayName();

  default com.intellij.database.model.MetaModel getMetaModel() {
    return new com.intellij.database.model.MetaModel() { };
  }


  /** SELECT * of a table, with an optional row limit. */
  default DdlBuilder sqlSelectAll(DdlBuilder builder, DasTable table, Object dataSource, String where, String orderBy,
                                  boolean forUpdate, int limit) {
    builder.plain("SELECT * FROM " + table.getName());
    if (where != null) builder.plain(" WHERE " + where);
    if (orderBy != null) builder.plain(" ORDER BY " + orderBy);
    if (limit > 0) builder.plain(" LIMIT " + limit);
    return builder;
  }

  /** The kind of server the dialect writes for; unknown here. */
  default com.intellij.database.DatabaseFamilyId getFamilyId() {
    return null;
  }
}
