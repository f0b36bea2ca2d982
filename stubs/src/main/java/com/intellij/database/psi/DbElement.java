// Stand-in for the database plug-in's DbElement: a database object as a PSI element.
package com.intellij.database.psi;

import com.intellij.psi.PsiElement;

public interface DbElement extends PsiElement, com.intellij.database.model.DasObject {
  String getName();

  DbDataSource getDataSource();

  /** The model object this element shows; the stand-in element is its own. */
  default Object getDelegate() {
    return this;
  }
}
