// Stand-in for the IDE platform's Navigatable: something the editor can go to.
package com.intellij.pom;

public interface Navigatable {
  void navigate(boolean requestFocus);
}
