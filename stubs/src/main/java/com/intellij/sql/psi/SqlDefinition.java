// Stand-in for the SQL plug-in's SqlDefinition: an SQL statement that defines a database object.
package com.intellij.sql.psi;

import com.intellij.database.model.DasObject;
import com.intellij.psi.PsiElement;

public interface SqlDefinition extends PsiElement, DasObject {
  PsiElement getNameElement();
}
