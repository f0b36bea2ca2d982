// Stand-in for the database plug-in's MysqlRoot: a root of MySQL in a database model.
package com.intellij.database.model.mysql;

import com.intellij.database.model.basic.BasicRoot;
import com.intellij.database.model.families.NamingFamily;

public interface MysqlRoot extends BasicRoot {
  default NamingFamily<? extends MysqlCollation> getCollations() { return NamingFamily.of(getChildren().filter(MysqlCollation.class)); }
}
