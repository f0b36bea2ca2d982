// Stand-in for the database plug-in's OraModule: a module of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicSchemaObject;

public interface OraModule extends BasicSchemaObject, OraSourceAware {
}
