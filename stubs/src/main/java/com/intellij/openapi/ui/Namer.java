// Stand-in for the IDE platform's Namer: reads and sets the name of an item that a list editor shows.
package com.intellij.openapi.ui;

public interface Namer<T> {
  String getName(T item);

  boolean canRename(T item);

  void setName(T item, String name);
}
