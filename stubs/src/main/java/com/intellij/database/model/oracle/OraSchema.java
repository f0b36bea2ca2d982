// Stand-in for the database plug-in's OraSchema: a schema of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicSchema;
import com.intellij.database.model.families.NamingFamily;

public interface OraSchema extends BasicSchema {
  default NamingFamily<? extends OraTable> getTables() { return NamingFamily.of(getChildren().filter(OraTable.class)); }
}
