// Stand-in for the database plug-in's OraSingleRoutine: a single routine of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicRoutine;

public interface OraSingleRoutine extends BasicRoutine, OraSourceAware {
}
