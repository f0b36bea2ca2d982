// Stand-in for the database plug-in's GenericPackage: a package of a generic (unknown-server) database in a database model.
package com.intellij.database.model.generic;

import com.intellij.database.model.basic.BasicSchemaObject;

public interface GenericPackage extends BasicSchemaObject {
}
