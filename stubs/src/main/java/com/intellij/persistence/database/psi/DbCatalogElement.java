// Stand-in for the database plug-in's DbCatalogElement: a catalog and its schemas.
package com.intellij.persistence.database.psi;

import java.util.List;

public interface DbCatalogElement extends DbElement {
  List<DbSchemaElement> getSchemas();
}
