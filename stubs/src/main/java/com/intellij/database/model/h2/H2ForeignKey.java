// Stand-in for the database plug-in's H2ForeignKey: a foreign key of H2 in a database model.
package com.intellij.database.model.h2;

import com.intellij.database.model.basic.BasicForeignKey;

public interface H2ForeignKey extends BasicForeignKey, H2Constraint {
}
