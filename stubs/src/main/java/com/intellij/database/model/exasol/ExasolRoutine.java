// Stand-in for the database plug-in's ExasolRoutine: a routine of Exasol in a database model.
package com.intellij.database.model.exasol;

import com.intellij.database.model.basic.BasicRoutine;

public interface ExasolRoutine extends BasicRoutine {
}
