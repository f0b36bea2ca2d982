// Stand-in for the database plug-in's OraModule: a module of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicSchemaObject;

public interface OraModule extends BasicSchemaObject, OraSourceAware {
  default java.util.function.Supplier<OraBody> getBodies() { return () -> getParent() == null ? null : getParent().getChildren().filter(OraBody.class).find(b -> java.util.Objects.equals(b.getName(), getName())); }
}
