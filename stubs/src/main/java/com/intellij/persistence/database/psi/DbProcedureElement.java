// Stand-in for the database plug-in's DbProcedureElement: a stored procedure as a PSI element.
package com.intellij.persistence.database.psi;

import com.intellij.persistence.database.DatabaseProcedureInfo;

public interface DbProcedureElement extends DbElement, DatabaseProcedureInfo {
}
