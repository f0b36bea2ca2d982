// Stand-in for the database plug-in's RedshiftUser: a user of Redshift in a database model.
package com.intellij.database.model.redshift;

import com.intellij.database.model.basic.BasicNamedElement;
import java.util.List;

public interface RedshiftUser extends BasicNamedElement {
  default List<String> getConfig() { return List.of(); }
}
