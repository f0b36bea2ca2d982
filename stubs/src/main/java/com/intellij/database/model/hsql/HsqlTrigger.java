// Stand-in for the database plug-in's HsqlTrigger: a trigger of HSQLDB in a database model.
package com.intellij.database.model.hsql;

import com.intellij.database.model.basic.BasicTrigger;

public interface HsqlTrigger extends BasicTrigger {
}
