// Stand-in for the SQL plug-in's SqlCompositeElementTypes: element types of SQL references.
package com.intellij.sql.psi;

import com.intellij.database.model.ObjectKind;

public interface SqlCompositeElementTypes {
  SqlReferenceElementType SQL_REFERENCE = new SqlReferenceElementType("SQL_REFERENCE", ObjectKind.NONE);
  SqlReferenceElementType SQL_COLUMN_REFERENCE = new SqlReferenceElementType("SQL_COLUMN_REFERENCE", ObjectKind.COLUMN);
  SqlReferenceElementType SQL_FUNCTION_REFERENCE = new SqlReferenceElementType("SQL_FUNCTION_REFERENCE", ObjectKind.ROUTINE);
}
