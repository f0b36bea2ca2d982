// Stand-in for the database plug-in's GenericRoutine: a routine of a generic (unknown-server) database in a database model.
package com.intellij.database.model.generic;

import com.intellij.database.model.basic.BasicRoutine;

public interface GenericRoutine extends BasicRoutine {
}
