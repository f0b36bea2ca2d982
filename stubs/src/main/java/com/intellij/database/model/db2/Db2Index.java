// Stand-in for the database plug-in's Db2Index: a index of DB2 in a database model.
package com.intellij.database.model.db2;

import com.intellij.database.model.basic.BasicIndex;

public interface Db2Index extends BasicIndex {
}
