// Stand-in for the database plug-in's HsqlRoutine: a routine of HSQLDB in a database model.
package com.intellij.database.model.hsql;

import com.intellij.database.model.basic.BasicRoutine;

public interface HsqlRoutine extends BasicRoutine {
}
