// Stand-in for the IDE platform's Navigatable: something the editor can go to (does nothing here).
package com.intellij.pom;

public interface Navigatable {
  Navigatable[] EMPTY_NAVIGATABLE_ARRAY = new Navigatable[0];

  default void navigate(boolean requestFocus) {
  }

  default boolean canNavigate() {
    return false;
  }

  default boolean canNavigateToSource() {
    return false;
  }
}
