// Stand-in for the database plug-in's HsqlIndex: a index of HSQLDB in a database model.
package com.intellij.database.model.hsql;

import com.intellij.database.model.basic.BasicIndex;

public interface HsqlIndex extends BasicIndex {
}
