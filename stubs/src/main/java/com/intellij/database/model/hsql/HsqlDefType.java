// Stand-in for the database plug-in's HsqlDefType: a def type of HSQLDB in a database model.
package com.intellij.database.model.hsql;

import com.intellij.database.model.basic.BasicSchemaObject;

public interface HsqlDefType extends BasicSchemaObject {
}
