// Stand-in for the database plug-in's DbSchemaElement: a schema as a PSI element.
package com.intellij.persistence.database.psi;

import com.intellij.persistence.database.DatabaseElementInfo;

public interface DbSchemaElement extends DbElement, DatabaseElementInfo {
}
