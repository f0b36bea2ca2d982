// Stand-in for the database plug-in's DefaultValuesExtractor: the JDBC type a result column holds.
package com.intellij.persistence.run;

import java.sql.Types;

public class DefaultValuesExtractor {
  public static int guessJdbcType(TabularDataHandler.Column column) {
    if (column.type == Types.OTHER && column.clazz != null) {
      if (column.clazz.endsWith("Blob")) return Types.BLOB;
      if (column.clazz.endsWith("Clob")) return Types.CLOB;
    }
    return column.type;
  }
}
