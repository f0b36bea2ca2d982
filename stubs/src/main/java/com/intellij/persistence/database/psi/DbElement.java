// Stand-in for the database plug-in's DbElement: a database object seen as a PSI element.
package com.intellij.persistence.database.psi;

import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;

public interface DbElement extends PsiElement, Navigatable {
  String getName();

  Object getDelegate();

  String getTypeName();

  int getWeight();

  DbDataSourceElement getDataSource();
}
