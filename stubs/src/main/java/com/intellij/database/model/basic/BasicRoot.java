// Stand-in for the database plug-in's BasicRoot: the top element of a model.
package com.intellij.database.model.basic;

public interface BasicRoot extends BasicElement {
  BasicDatabase getCurrentDatabase();
}
