// Stand-in for the database plug-in's OraCluster: a cluster of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicSchemaObject;

public interface OraCluster extends BasicSchemaObject {
}
