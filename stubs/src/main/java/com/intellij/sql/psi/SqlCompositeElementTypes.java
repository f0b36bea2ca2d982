// Stand-in for the SQL plug-in's SqlCompositeElementTypes: element types of SQL references.
package com.intellij.sql.psi;

import com.intellij.database.model.ObjectKind;

public interface SqlCompositeElementTypes {
  SqlReferenceElementType SQL_REFERENCE = new SqlReferenceElementType("SQL_REFERENCE", ObjectKind.NONE);
  SqlReferenceElementType SQL_COLUMN_REFERENCE = new SqlReferenceElementType("SQL_COLUMN_REFERENCE", ObjectKind.COLUMN);
  com.intellij.psi.tree.IElementType SQL_TABLE_REFERENCE = new SqlReferenceElementType("SQL_TABLE_REFERENCE", ObjectKind.TABLE);
  com.intellij.psi.tree.IElementType SQL_EXPRESSION = new com.intellij.psi.tree.IElementType("SQL_EXPRESSION", null);
  com.intellij.psi.tree.IElementType SQL_EVALUABLE_EXPRESSION = new com.intellij.psi.tree.IElementType("SQL_EVALUABLE_EXPRESSION", null);
  com.intellij.psi.tree.IElementType SQL_TYPE_ELEMENT = new com.intellij.psi.tree.IElementType("SQL_TYPE_ELEMENT", null);
  SqlReferenceElementType SQL_FUNCTION_REFERENCE = new SqlReferenceElementType("SQL_FUNCTION_REFERENCE", ObjectKind.ROUTINE);
}
