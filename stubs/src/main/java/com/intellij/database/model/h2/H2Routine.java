// Stand-in for the database plug-in's H2Routine: a routine of H2 in a database model.
package com.intellij.database.model.h2;

import com.intellij.database.model.basic.BasicRoutine;

public interface H2Routine extends BasicRoutine {
}
