// Stand-in for the database plug-in's ExasolRole: a role of Exasol in a database model.
package com.intellij.database.model.exasol;

import com.intellij.database.model.basic.BasicNamedElement;

public interface ExasolRole extends BasicNamedElement {
}
