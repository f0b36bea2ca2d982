// Stand-in for the database plug-in's HsqlForeignKey: a foreign key of HSQLDB in a database model.
package com.intellij.database.model.hsql;

import com.intellij.database.model.basic.BasicForeignKey;

public interface HsqlForeignKey extends BasicForeignKey {
}
