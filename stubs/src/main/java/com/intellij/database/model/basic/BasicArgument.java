// Stand-in for the database plug-in's BasicArgument: an argument of a routine, with its direction and type.
package com.intellij.database.model.basic;

import com.intellij.database.model.DasArgument;
import com.intellij.database.model.DataType;

public interface BasicArgument extends BasicNamedElement, DasArgument {
  @Override
  String getName();

  @Override
  default DataType getDataType() { return null; }
}
