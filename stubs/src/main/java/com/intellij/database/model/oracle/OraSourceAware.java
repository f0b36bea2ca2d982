// Stand-in for the database plug-in's OraSourceAware: a source aware of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicSourceAware;

public interface OraSourceAware extends BasicSourceAware {
  default String getOriginalSourceText() { return null; }
}
