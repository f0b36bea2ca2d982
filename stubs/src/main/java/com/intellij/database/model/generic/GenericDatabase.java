// Stand-in for the database plug-in's GenericDatabase: a database of a generic (unknown-server) database in a database model.
package com.intellij.database.model.generic;

import com.intellij.database.model.basic.BasicDatabase;

public interface GenericDatabase extends BasicDatabase {
}
