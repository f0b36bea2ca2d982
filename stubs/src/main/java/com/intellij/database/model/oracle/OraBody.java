// Stand-in for the database plug-in's OraBody: a body of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicSchemaObject;

public interface OraBody extends BasicSchemaObject, OraSourceAware {
}
