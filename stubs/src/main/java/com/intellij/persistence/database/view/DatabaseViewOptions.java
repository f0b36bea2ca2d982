// Stand-in for the database plug-in's DatabaseViewOptions: how the database view lays out its tree.
package com.intellij.persistence.database.view;

public class DatabaseViewOptions {
  private boolean myFlatten;

  public boolean isFlatten() {
    return myFlatten;
  }

  public void setFlatten(boolean flatten) {
    myFlatten = flatten;
  }
}
