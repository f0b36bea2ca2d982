// Stand-in for the database plug-in's Db2Synonym: a synonym of DB2 in a database model.
package com.intellij.database.model.db2;

import com.intellij.database.model.basic.BasicSynonym;

public interface Db2Synonym extends BasicSynonym {
}
