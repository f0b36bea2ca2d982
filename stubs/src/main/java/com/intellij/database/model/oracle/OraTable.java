// Stand-in for the database plug-in's OraTable: a table of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicTable;
import com.intellij.database.model.properties.TableOrganization;
import java.util.List;

/**
 * Properties give fixed empty values; only getSchema and getSchemaName read the parent element.
 */
public interface OraTable extends BasicTable {
  default String getRowTypeObjectName() { return null; }

  default String getRowTypeSchemaName() { return null; }

  default String getClusterName() { return null; }

  default List<String> getClusterColNames() { return List.of(); }

  default TableOrganization getOrganization() { return null; }

  default boolean isTemporaryPreserve() { return false; }

  default OraSchema getSchema() { return getParent() instanceof OraSchema ? (OraSchema)getParent() : null; }

  default String getSchemaName() { return getSchema() == null ? null : getSchema().getName(); }
}
