// Stand-in for the database plug-in's ModelFun: small queries over a database model.
package com.intellij.database.model;

import com.intellij.database.model.basic.BasicDatabase;
import com.intellij.database.model.basic.BasicColumniation;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicLikeColumn;
import com.intellij.database.model.basic.BasicNamedElement;
import com.intellij.database.model.mssql.MsDefaultConstraint;
import com.intellij.database.model.mssql.MsStoredColumn;
import com.intellij.database.model.basic.BasicForeignKey;
import com.intellij.database.model.basic.BasicKey;
import com.intellij.database.model.basic.BasicLikeTable;
import com.intellij.database.model.basic.BasicTable;
import com.intellij.database.model.basic.BasicSchema;

public final class ModelFun {
  private ModelFun() {
  }

  public static BasicSchema getCurrentSchema(BasicDatabase database) {
    for (BasicElement e : database.getChildren()) {
      if (e instanceof BasicSchema && ((BasicSchema)e).isCurrent()) return (BasicSchema)e;
    }
    return null;
  }

  /** The name of the schema the element lives in, or null. */
  public static String getSchemaName(BasicElement element) {
    for (BasicElement e = element; e != null; e = e.getParent()) {
      if (e instanceof BasicSchema) return ((BasicSchema)e).getName();
    }
    return null;
  }

  /** Whether the foreign key references the primary key of its target table, column for column. */
  public static boolean getRefToPrimaryKey(BasicForeignKey fk) {
    BasicLikeTable ref = fk.getRefTable();
    if (!(ref instanceof BasicTable)) return false;
    for (BasicKey key : ((BasicTable)ref).getKeys()) {
      if (key.isPrimary()) return key.getColNames().equals(fk.getRefColNames());
    }
    return false;
  }

  /** The one column a key, index or check is over, or null when it has another number of columns. */
  public static BasicLikeColumn singleColumn(BasicColumniation element) {
    BasicLikeTable table = element.getLikeTable();
    if (table == null || element.getColNames().size() != 1) return null;
    return table.getColumns().get(element.getColNames().get(0));
  }

  /** The default constraint that gives a column its default, if it has one. */
  public static MsDefaultConstraint getDefaultConstraint(MsStoredColumn column) {
    BasicLikeTable table = column.getLikeTable();
    if (table == null) return null;
    for (BasicElement e : table.getChildren()) {
      if (e instanceof MsDefaultConstraint && ((MsDefaultConstraint)e).getColumn() == column) return (MsDefaultConstraint)e;
    }
    return null;
  }

  /** The element's name; a name the server made up only when surrogates count. */
  public static String name(BasicNamedElement element, boolean considerSurrogates) {
    return element.isNameSurrogate() && !considerSurrogates ? null : element.getName();
  }
}
