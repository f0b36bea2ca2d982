// Stand-in for the database plug-in's ExasolDatabase: a database of Exasol in a database model.
package com.intellij.database.model.exasol;

import com.intellij.database.model.basic.BasicDatabase;

public interface ExasolDatabase extends BasicDatabase {
}
