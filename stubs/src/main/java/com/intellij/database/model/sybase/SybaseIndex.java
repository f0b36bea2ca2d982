// Stand-in for the database plug-in's SybaseIndex: a index of Sybase in a database model.
package com.intellij.database.model.sybase;

import com.intellij.database.model.basic.BasicIndex;

public interface SybaseIndex extends BasicIndex {
}
