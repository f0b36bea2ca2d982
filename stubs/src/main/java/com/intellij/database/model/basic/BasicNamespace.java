// Stand-in for the database plug-in's BasicNamespace: a database or schema, and the name casing of lower-case servers.
package com.intellij.database.model.basic;

import com.intellij.database.util.Case;
import com.intellij.database.util.Casing;

public interface BasicNamespace extends BasicNamedElement {
  /** Unquoted names are folded to lower case, and so are quoted ones compared. */
  Casing LOWER_CASING = Casing.create(Case.LOWER, Case.LOWER);
}
