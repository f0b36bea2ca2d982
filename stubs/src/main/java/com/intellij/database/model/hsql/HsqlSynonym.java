// Stand-in for the database plug-in's HsqlSynonym: a synonym of HSQLDB in a database model.
package com.intellij.database.model.hsql;

import com.intellij.database.model.basic.BasicSynonym;

public interface HsqlSynonym extends BasicSynonym {
}
