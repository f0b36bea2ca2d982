// Stand-in for the database plug-in's OraClusterIndex: a cluster index of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicIndex;

public interface OraClusterIndex extends BasicIndex {
  default OraCluster getCluster() { return getParent() instanceof OraCluster ? (OraCluster)getParent() : null; }
}
