// Stand-in for the database plug-in's OraForeignKey: a foreign key of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicForeignKey;

public interface OraForeignKey extends BasicForeignKey, OraConstraint {
}
