// Stand-in for the database plug-in's SybaseDefType: a def type of Sybase in a database model.
package com.intellij.database.model.sybase;

import com.intellij.database.model.basic.BasicSchemaObject;

public interface SybaseDefType extends BasicSchemaObject {
}
