// Stand-in for the database plug-in's HsqlKey: a key of HSQLDB in a database model.
package com.intellij.database.model.hsql;

import com.intellij.database.model.basic.BasicKey;

public interface HsqlKey extends BasicKey {
}
