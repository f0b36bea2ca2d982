// Stand-in for the database plug-in's ExasolForeignKey: a foreign key of Exasol in a database model.
package com.intellij.database.model.exasol;

import com.intellij.database.model.basic.BasicForeignKey;

public interface ExasolForeignKey extends BasicForeignKey {
}
