// Stand-in for the database plug-in's BasicScriptable: a model element that DDL can be written for.
package com.intellij.database.model.basic;

import com.intellij.database.model.DasObject;

public interface BasicScriptable extends BasicElement {
  DasObject getDasParent();
}
