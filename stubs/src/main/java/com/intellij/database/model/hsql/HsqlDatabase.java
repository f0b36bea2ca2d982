// Stand-in for the database plug-in's HsqlDatabase: a database of HSQLDB in a database model.
package com.intellij.database.model.hsql;

import com.intellij.database.model.basic.BasicDatabase;

public interface HsqlDatabase extends BasicDatabase {
}
