// Stand-in for the database plug-in's PostgresForeignServer: a foreign server of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicSchemaObject;
import java.util.List;

public interface PostgresForeignServer extends BasicSchemaObject {
  default List<String> getOptions() { return List.of(); }
}
