// Stand-in for the database plug-in's DerbySchema: a schema of Derby in a database model.
package com.intellij.database.model.derby;

import com.intellij.database.model.basic.BasicSchema;

public interface DerbySchema extends BasicSchema {
}
