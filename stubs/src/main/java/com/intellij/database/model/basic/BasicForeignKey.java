// Stand-in for the database plug-in's BasicForeignKey: a foreign key and what it references.
package com.intellij.database.model.basic;

import com.intellij.database.model.properties.CascadeRule;

import java.util.List;

public interface BasicForeignKey extends BasicConstraint {
  default String getRefSchemaName() { return null; }

  default String getRefTableName() { return null; }

  default List<String> getRefColNames() { return List.of(); }

  default BasicLikeTable getRefTable() { return null; }

  default BasicSchema getRefSchema() { return null; }

  default CascadeRule getOnUpdate() { return null; }

  default CascadeRule getOnDelete() { return null; }

  /** A foreign key needs the table it references. */
  @Override
  default Iterable<? extends BasicElement> getPredecessors() {
    return getRefTable() == null ? java.util.List.of() : java.util.List.of(getRefTable());
  }

  default BasicTable getTable() { return getParent() instanceof BasicTable ? (BasicTable)getParent() : null; }
}
