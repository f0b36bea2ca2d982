// Stand-in for the database plug-in's MysqlRoutine: a routine of MySQL in a database model.
package com.intellij.database.model.mysql;

import com.intellij.database.model.basic.BasicArgument;
import com.intellij.database.model.basic.BasicRoutine;
import java.util.List;

public interface MysqlRoutine extends BasicRoutine {
  default BasicArgument getReturnArgument() { return null; }

  default List<? extends BasicArgument> getArguments() { return List.of(); }
}
