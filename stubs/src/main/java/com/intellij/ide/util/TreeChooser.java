// Stand-in for the IDE platform's TreeChooser: a dialog that picks one element from a tree.
package com.intellij.ide.util;

public interface TreeChooser<T> {
  /** The chosen element, or null. */
  T getSelected();

  void select(T element);

  void showDialog();

  interface Filter<T> {
    boolean isAccepted(T element);
  }
}
