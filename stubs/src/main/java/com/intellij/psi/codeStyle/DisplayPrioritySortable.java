// Stand-in for the IDE platform's DisplayPrioritySortable: a settings page that tells where it sorts.
package com.intellij.psi.codeStyle;

public interface DisplayPrioritySortable {
  DisplayPriority getPriority();
}
