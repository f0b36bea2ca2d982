// Stand-in for the database plug-in's BasicTableOrView: a table or a view.
package com.intellij.database.model.basic;

import com.intellij.database.model.families.NamingFamily;

public interface BasicTableOrView extends BasicLikeTable, BasicSchemaObject, BasicMajorObject<BasicElement> {
  @Override
  default NamingFamily<? extends BasicTableOrViewColumn> getColumns() { return NamingFamily.of(getChildren().filter(BasicTableOrViewColumn.class)); }
}
