// Stand-in for the IDE platform's ViewSettings: how the project view shows its tree.
package com.intellij.ide.projectView;

public interface ViewSettings {
  /** Whether class members show under their files; not by default. */
  default boolean isShowMembers() {
    return false;
  }
}
