// Stand-in for the database plug-in's RedshiftExternalTable: a external table of Redshift in a database model.
package com.intellij.database.model.redshift;

import com.intellij.database.model.basic.BasicTable;
import com.intellij.database.model.families.NamingFamily;
import com.intellij.database.model.properties.RedshiftExternalTableStorageType;
import java.util.List;

/**
 * Properties give fixed null or empty values; only getColumns reads the model, collecting
 * RedshiftExternalTableColumn children.
 */
public interface RedshiftExternalTable extends BasicTable {
  default String getSchemaName() { return null; }

  default RedshiftExternalTableStorageType getStorageType() { return null; }

  default String getInputFormat() { return null; }

  default String getOutputFormat() { return null; }

  default String getLocation() { return null; }

  default List<String> getSerdeProperties() { return List.of(); }

  default String getSerializationLib() { return null; }

  default List<String> getProps() { return List.of(); }

  default NamingFamily<? extends RedshiftExternalTableColumn> getColumns() { return NamingFamily.of(getChildren().filter(RedshiftExternalTableColumn.class)); }
}
