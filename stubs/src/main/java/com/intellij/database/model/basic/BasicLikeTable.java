// Stand-in for the database plug-in's BasicLikeTable: a table-like element with columns.
package com.intellij.database.model.basic;

import com.intellij.database.model.families.NamingFamily;

public interface BasicLikeTable extends BasicNamedElement {
  default NamingFamily<? extends BasicLikeColumn> getColumns() { return NamingFamily.of(getChildren().filter(BasicLikeColumn.class)); }
}
