// Stand-in for the IDE platform's MasterDetailsComponent naming helper: reads, sets and may rename an item's name.
package com.intellij.openapi.ui;

public interface Namer<T> {
  String getName(T t);

  boolean canRename(T item);

  void setName(T t, String name);
}
