// Stand-in for the database plug-in's SybaseDatabase: a database of Sybase in a database model.
package com.intellij.database.model.sybase;

import com.intellij.database.model.basic.BasicDatabase;

public interface SybaseDatabase extends BasicDatabase {
}
