// Stand-in for the database plug-in's OraCluster: a cluster of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.ClusterType;
import com.intellij.database.model.basic.BasicSchemaObject;

public interface OraCluster extends BasicSchemaObject {
  default ClusterType getClusterType() { return null; }

  default java.util.function.Supplier<OraClusterIndex> getIndices() { return () -> getChildren().filter(OraClusterIndex.class).first(); }
}
