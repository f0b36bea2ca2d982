// Stand-in for the SQL plug-in's SqlProcedureDefinitionImpl: the PSI of a CREATE FUNCTION/PROCEDURE statement.
package com.intellij.sql.psi.impl;

import com.intellij.sql.psi.SqlDefinition;

public interface SqlProcedureDefinitionImpl extends SqlDefinition {
}
