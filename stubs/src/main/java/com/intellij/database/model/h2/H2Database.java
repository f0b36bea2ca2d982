// Stand-in for the database plug-in's H2Database: a database of H2 in a database model.
package com.intellij.database.model.h2;

import com.intellij.database.model.basic.BasicDatabase;

public interface H2Database extends BasicDatabase {
}
