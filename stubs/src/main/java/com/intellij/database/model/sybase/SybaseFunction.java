// Stand-in for the database plug-in's SybaseFunction: a function of Sybase in a database model.
package com.intellij.database.model.sybase;

import com.intellij.database.model.basic.BasicRoutine;

public interface SybaseFunction extends BasicRoutine {
}
