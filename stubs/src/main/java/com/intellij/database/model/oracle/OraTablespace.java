// Stand-in for the database plug-in's OraTablespace: a tablespace of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicSchemaObject;

public interface OraTablespace extends BasicSchemaObject {
}
